/*
 * Sequence of atoms stored as packed Int values, built from text, atom lists or a raw array and
 * compared by array content. Indexing, iteration and slicing work on the Ints and wrap them back
 * into K3StringAtom on read. toText keeps only CODEPOINT atoms.
 */
package org.zalvifen.lib.text

import java.util.concurrent.atomic.AtomicInteger
import java.util.NoSuchElementException

@Suppress("EqualsOrHashCode")
class K3String private constructor(private val atoms: IntArray) : K3StringOrDescriptor, K3StringOrError, Iterable<K3StringAtom> {
    companion object {
        val Empty = K3String(intArrayOf())

        fun fromText(text: CharSequence): K3String {
            return K3StringBuilder().also { it.append(text) }.toK3String()
        }

        fun fromAtoms(atoms: List<K3StringAtom>): K3String {
            // Each atom packs into one Int slot, so the array length equals the list size.
            val packedAtoms = IntArray(atoms.size)
            for (index in packedAtoms.indices) {
                packedAtoms[index] = atoms[index].packedValue
            }

            return K3String(packedAtoms)
        }

        // Wraps the array as-is, without copying or validating the atoms
        fun fromUnchecked(atoms: IntArray): K3String {
            return K3String(atoms)
        }
    }

    val length: Int
        get() = atoms.size

    fun isEmpty(): Boolean {
        return atoms.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return !isEmpty()
    }

    operator fun get(index: Int): K3StringAtom {
        if (index !in 0 until length) {
            throw IndexOutOfBoundsException()
        }
        return K3StringAtom(atoms[index])
    }

    fun slice(indices: IntRange): K3String {
        // The range is inclusive and only its ends are checked; e.g. 0..-1 passes and yields an
        // empty string.
        if (indices.first < 0 || indices.last >= atoms.size) {
            throw IndexOutOfBoundsException()
        }
        val newAtoms = atoms.sliceArray(indices)
        return K3String(newAtoms)
    }

    operator fun plus(other: K3String): K3String {
        // Concatenation builds a fresh array, so the result shares storage with neither operand.
        val newAtoms = atoms + other.atoms
        return K3String(newAtoms)
    }

    override fun iterator(): Iterator<K3StringAtom> {
        return IteratorImpl()
    }

    private inner class IteratorImpl : Iterator<K3StringAtom> {
        private val index = AtomicInteger(0)

        override fun hasNext(): Boolean {
            return index.get() < atoms.size
        }

        override fun next(): K3StringAtom {
            val readIndex = index.getAndAdd(1)
            // A negative index means the counter wrapped past Int.MAX_VALUE, because each call
            // advances it even when it then throws NoSuchElementException.
            if (readIndex < 0) {
                throw ArithmeticException("K3String iterator index has overflowed")
            } else if (readIndex >= atoms.size) {
                throw NoSuchElementException()
            }

            return K3StringAtom(atoms[readIndex])
        }
    }

    /**
     * Returns a copy, so callers cannot alter this string's atoms.
     */
    fun copyOfAtoms(): IntArray {
        return atoms.copyOf()
    }

    fun toText(): String {
        return toText(0, length)
    }

    /**
     * endIndex is exclusive, and each index goes through get, so an out-of-range bound throws.
     * Atoms of other types add nothing to the text.
     */
    fun toText(startIndex: Int, endIndex: Int): String {
        return buildString {
            for (index in startIndex until endIndex) {
                val atom = this@K3String[index]
                if (atom.type == K3StringAtom.Type.CODEPOINT) {
                    // appendCodePoint writes two chars for a code point above U+FFFF.
                    appendCodePoint(atom.codePoint)
                }
            }
        }
    }

    /**
     * Both equality and hash use array contents, so strings with the same atoms match however they
     * were built.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3String) return false
        return atoms.contentEquals(other.atoms)
    }

    override fun hashCode(): Int {
        return atoms.contentHashCode()
    }

    override fun toString(): String {
        return "K3String(atoms=${atoms.contentToString()})"
    }
}
