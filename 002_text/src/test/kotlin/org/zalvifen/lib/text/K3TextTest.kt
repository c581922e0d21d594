/*
 * Tests for K3 strings, marker pools, descriptors, the string and set value parsers, normalization
 * and packaged Unicode properties. TestResolver answers the three variables the tests look up, and
 * the parsers run inside with(TestResolver) and with(pool) so those receivers supply variables and
 * markers.
 */
package org.zalvifen.lib.text

import java.text.Normalizer as JdkNormalizer
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import org.junit.jupiter.api.Test
import org.zalvifen.lib.text.unicode.NormalizationForm
import org.zalvifen.lib.text.unicode.PackagedUnicodeData
import org.zalvifen.lib.text.uset.K3UnicodeSet
import org.zalvifen.lib.text.variable.K3VariableId
import org.zalvifen.lib.text.variable.K3VariableResolver
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Resolves the variables the text tests use: string "v", set "s" and Unicode set "digits". */
object TestResolver : K3VariableResolver {
    /**
     * Any other id throws NoSuchElementException. The refusal tests below expect lookups of such
     * ids to come back as NoSuchStringVar or NoSuchSetVar values.
     */
    override fun resolveStringById(id: K3VariableId) =
        if (id.value == "v") "xy".asK3String() else throw NoSuchElementException()

    override fun resolveSetById(id: K3VariableId) =
        if (id.value == "s") listOf("a".asK3String(), "bc".asK3String()) else throw NoSuchElementException()

    override fun resolveUSetById(id: K3VariableId) =
        if (id.value == "digits") K3UnicodeSet('0'.code..'9'.code) else throw NoSuchElementException()
}

class K3TextTest {
    @Serializable
    private data class Holder(val descriptor: K3Descriptor, val set: K3UnicodeSet)

    /**
     * Each permission defaults to on, and every call gets a fresh marker pool.
     */
    private fun parse(text: String, codePoints: Boolean = true, markers: Boolean = true, vars: Boolean = true) =
        with(TestResolver) { with(mutableK3MarkerPoolOf()) { text.toK3String(codePoints, markers, vars) } }

    @Test
    fun `K3 strings are built and edited`() {
        val pool = mutableK3MarkerPoolOf()
        val marker = pool.getOrAllocateByName("m")
        val built = buildK3String {
            append("a😀c")
            appendMarker(marker)
            prependCodePoint('>'.code)
        }
        // The emoji is one atom holding 0x1F600. prependCodePoint puts '>' at index 0 even though
        // it runs last, which pushes the marker to index 4.
        assertEquals(listOf('>'.code, 'a'.code, 0x1F600, 'c'.code), built.take(4).map { it.codePoint })
        assertEquals(K3StringAtom.Type.MARKER, built[4].type)
        // The text form leaves the marker out.
        assertEquals(">a😀c", built.toText())
        // slice takes atom indices, so 1..2 covers 'a' and the emoji: two atoms but three chars.
        assertEquals("a😀", built.slice(1..2).toText())
        assertEquals(built, K3String.fromAtoms(built.toList()))
        assertEquals("abcd", ("ab".asK3String() + K3String.fromText("cd")).toText())

        val builder = K3StringBuilder()
        builder.append("wxyz")
        // replace takes an inclusive atom range, so 1..2 swaps 'x' and 'y' in "wxyz" for '-',
        // giving "w-z" before '<' is inserted at 0.
        builder.replace(1..2, "-".asK3String())
        builder.insert(0, "<".asK3String())
        assertEquals("<w-z", builder.toText())
        assertTrue(K3String.Empty.isEmpty())
    }

    @Test
    fun `markers are allocated by name and a pool can be snapshot`() {
        val pool = mutableK3MarkerPoolOf()
        val a = pool.getOrAllocateByName("a")
        val b = pool.getOrAllocateByName("b")
        // Ids follow allocation order from 0, and asking again for an existing name returns the
        // same marker.
        assertEquals(listOf(0, 1, 0), listOf(a.id, b.id, pool.getOrAllocateByName("a").id))
        val snapshot = pool.build()
        // The snapshot taken by build does not see 'c', which is allocated afterwards, while the
        // pool itself does.
        pool.getOrAllocateByName("c")
        assertEquals(b, snapshot.getById(1))
        assertNull(snapshot.getByName("c"))
        assertEquals(K3Marker(2, "c"), pool.getByName("c"))
        assertNull(emptyK3MarkerPool().getById(0))
    }

    @Test
    fun `descriptors parse, print and serialize`() {
        val descriptor = K3Descriptor.parse("@ns1:type/some_name.part2")!!
        assertEquals(K3Descriptor("ns1", "type", "some_name.part2"), descriptor)
        assertEquals("@ns1:type/some_name.part2", descriptor.toString())
        // Refused in turn: a double underscore in the name, a missing '@', an uppercase namespace
        // and an empty name.
        for (bad in listOf("@ns:type/a__b", "ns:type/name", "@NS:type/name", "@a:b/")) assertNull(K3Descriptor.parse(bad), bad)

        val holder = Holder(descriptor, K3UnicodeSet('a'.code..'z'.code, 0x1F600..0x1F600))
        // The protobuf round trip must return an equal Holder, which exercises the serializers of
        // both field types.
        assertEquals(holder, ProtoBuf.decodeFromByteArray<Holder>(ProtoBuf.encodeToByteArray(holder)))
    }

    @Test
    fun `string values parse with escapes, markers and variables`() {
        val pool = mutableK3MarkerPoolOf()
        val parsed = with(TestResolver) { with(pool) { "a\\u{41 1F600}\\u0042\\m{mk}\${v}\\\$\u00e9".toK3String() } }
        val expected = buildK3String {
            append("aA😀B")
            appendMarker(pool.getByName("mk")!!)
            append("xy\$e\u0301")
        }
        assertEquals(expected, parsed)
        assertTrue(K3VariableId("a_Z9").isValid())
        assertFalse(K3VariableId("no-dash").isValid())
    }

    @Test
    fun `string values refuse what is not allowed`() {
        // Each flag, when off, yields its own refusal value. A set variable is refused inside a
        // string value even with variables on, and U+110000 lies past the Unicode range, so it is
        // a syntax error.
        assertEquals(EscapedCodePointNotAllowed, parse("\\u{41}", codePoints = false))
        assertEquals(MarkerNotAllowed, parse("\\m{x}", markers = false))
        assertEquals(StringVarNotAllowed, parse("\${v}", vars = false))
        assertEquals(SetVarNotAllowed, parse("\$[s]"))
        assertEquals(NoSuchStringVar(K3VariableId("nope")), parse("\${nope}"))
        assertTrue(parse("\\u{110000}") is SyntaxError)
        assertTrue(parse("\\m{}") is SyntaxError)
    }

    @Test
    fun `set values split on spaces and insert set variables`() {
        val parse = { text: String -> with(TestResolver) { with(mutableK3MarkerPoolOf()) { text.toSetOfK3String() } } }
        // Duplicates are dropped and first occurrences keep their order, so "a b a" gives two
        // members.
        assertEquals(K3ListOfK3StringOrError.Success(listOf("a".asK3String(), "b".asK3String())), parse("a b a"))
        // Repeated spaces still split once, $[s] expands in place into its members, and ${v} adds
        // one member.
        assertEquals(
            K3ListOfK3StringOrError.Success(listOf("x".asK3String(), "a".asK3String(), "bc".asK3String(), "xy".asK3String())),
            parse("x  \$[s] \${v}"),
        )
        assertEquals(NoSuchSetVar(K3VariableId("t")), parse("\$[t]"))
        // A set variable joined directly to other text is a syntax error.
        assertTrue(parse("a\$[s]") is SyntaxError)
    }

    @Test
    fun `normalization agrees with the JDK`() {
        val samples = listOf(
            "Crème brûlée", "e\u0301\u0323", "a\u0323\u0301", "\uD55C\uAD6D\uC5B4", "\u1100\u1161\u11A8",
            "ﬁ ① ｶ ½ Å", "\u1E9B\u0323", "q\u0307\u0323", "\u0958\u2126",
        )
        // Each sample is checked in all four forms against java.text.Normalizer, as a String and
        // as a K3String, and isNormalized must agree too. The samples include Hangul syllables,
        // conjoining jamo, marks out of canonical order and compatibility characters.
        for (sample in samples) {
            for ((form, jdkForm) in listOf(
                NormalizationForm.NFC to JdkNormalizer.Form.NFC,
                NormalizationForm.NFD to JdkNormalizer.Form.NFD,
                NormalizationForm.NFKC to JdkNormalizer.Form.NFKC,
                NormalizationForm.NFKD to JdkNormalizer.Form.NFKD,
            )) {
                val expected = JdkNormalizer.normalize(sample, jdkForm)
                assertEquals(expected, sample.normalize(form), "$form of $sample")
                assertEquals(expected, sample.asK3String().normalize(form).toText(), "$form of $sample")
                assertEquals(JdkNormalizer.isNormalized(sample, jdkForm), sample.isNormalized(form), "$form of $sample")
            }
        }
    }

    @Test
    fun `Unicode properties are looked up by general category`() {
        val data = PackagedUnicodeData.get()
        val upper = data.getPropUnicodeSet("Lu")
        // Lu holds uppercase letters beyond ASCII, such as Ä, and Cn, the unassigned category,
        // includes 0x10FFFF.
        assertTrue('A'.code in upper && 'Ä'.code in upper && 'a'.code !in upper)
        assertTrue(0x0301 in data.getPropUnicodeSet("Mn"))
        assertTrue(0x10FFFF in data.getPropUnicodeSet("Cn"))
    }
}
