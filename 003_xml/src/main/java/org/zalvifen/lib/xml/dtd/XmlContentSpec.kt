/*
 * Models the content specification of a DTD element declaration and writes it back out in DTD
 * syntax through XmlEncodable's appendXmlString. EMPTY and ANY emit fixed keywords, and
 * MIXED_CONTENT emits a #PCDATA group. ELEMENT_CONTENT forms a tree of ELEMENT leaves and
 * SEQUENCE_LIST or CHOICE_LIST groups, and each of these adds its Quantifier symbol after itself.
 * Lists recurse into their particles to serialize, to collect the child names they reference and
 * to check determinism, which compares the first element names of a choice's alternatives.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

/**
 * The contents of an `<ELEMENT>`
 *
 */
public sealed interface XmlContentSpec : XmlEncodable {
    public data object EMPTY : XmlContentSpec {
        override fun toString(): String = "EMPTY"
        override fun StringBuilder.appendXmlString(options: Options, state: State) {
            append("EMPTY")
        }
    }

    public data object ANY : XmlContentSpec {
        override fun toString(): String = "ANY"
        override fun StringBuilder.appendXmlString(options: Options, state: State) {
            append("ANY")
        }
    }

    public data class MIXED_CONTENT(
        val elementNames: Set<String> = setOf(),
    ) : XmlContentSpec {
        /**
         * Duplicate names passed here collapse in the set, and the set keeps their first-seen
         * order for output.
         */
        public constructor(vararg elementNames: String) : this(elementNames.toSet())
        
        /**
         * With no names the group is written as "(#PCDATA)" with no suffix. With names {a, b} it
         * becomes "(#PCDATA|a|b)*", because XML requires the star on mixed content that lists
         * element names.
         */
        public val quantifier: Quantifier = if (elementNames.isEmpty()) {
            Quantifier.EXACTLY_ONE
        } else {
            Quantifier.ZERO_OR_MORE
        }
        
        public val isPCDATAOnly: Boolean = elementNames.isEmpty()
        
        override fun StringBuilder.appendXmlString(options: Options, state: State) {
            append("(")
            append("#PCDATA")
            for (elementName in elementNames) {
                append("|")
                append(elementName)
            }
            append(")")
            with(quantifier) { appendXmlString(options, state) }
        }
    }

    public sealed class ELEMENT_CONTENT : XmlContentSpec {
        public abstract val quantifier: Quantifier

        /**
         * Returns the leftmost leaf name. A list with no particles throws from first().
         */
        public abstract fun inferFirstElementName(): String
        
        /**
         * Fills one set through the protected recursive overload, so repeated names collapse;
         * (a,(b|a)) yields {a, b}.
         */
        public fun inferChildElementNames(): Set<String> = buildSet {
            inferChildElementNames(this)
        }
        
        protected abstract fun inferChildElementNames(builder: MutableSet<String>)

        public data class ELEMENT(
            val name: String,
            override val quantifier: Quantifier = Quantifier.EXACTLY_ONE,
        ) : ELEMENT_CONTENT() {
            override fun inferFirstElementName(): String =
                name
            
            override fun inferChildElementNames(builder: MutableSet<String>) {
                builder.add(name)
            }

            override fun StringBuilder.appendXmlString(options: Options, state: State) {
                append(name)
                with(quantifier) { appendXmlString(options, state) }
            }
        }

        public sealed class LIST : ELEMENT_CONTENT() {
            public abstract val particles: List<ELEMENT_CONTENT>
            
            /**
             * A depth-first walk in particle order, so a nested list adds its leaves before any
             * later siblings.
             */
            override fun inferChildElementNames(builder: MutableSet<String>) {
                for (element in particles) {
                    element.inferChildElementNames(builder)
                }
            }
        }
        
        public data class SEQUENCE_LIST(
            override val particles: List<ELEMENT_CONTENT>,
            override val quantifier: Quantifier = Quantifier.EXACTLY_ONE,
        ) : LIST() {
            public constructor(
                vararg particles: ELEMENT_CONTENT,
                quantifier: Quantifier = Quantifier.EXACTLY_ONE
            ) : this(particles.toList(), quantifier)

            override fun inferFirstElementName(): String =
                particles.first().inferFirstElementName()
            
            /**
             * Only the particles' own determinism is checked; names are not compared across
             * neighbouring particles in a sequence.
             */
            override fun isDeterministic(): Boolean =
                particles.all { it.isDeterministic() }

            override fun StringBuilder.appendXmlString(
                options: Options,
                state: State
            ) {
                append("(")
                // A comma goes between particles but not before the first. For example, particles
                // a and b? with ONE_OR_MORE produce "(a,b?)+".
                particles.forEachIndexed { index, particle ->
                    if (index > 0) {
                        append(",")
                    }
                    with(particle) { appendXmlString(options, state) }
                }
                append(")")
                with(quantifier) { appendXmlString(options, state) }
            }
        }

        public data class CHOICE_LIST(
            override val particles: List<ELEMENT_CONTENT>,
            override val quantifier: Quantifier = Quantifier.EXACTLY_ONE,
        ) : LIST() {
            
            public constructor(
                vararg particles: ELEMENT_CONTENT,
                quantifier: Quantifier = Quantifier.EXACTLY_ONE
            ) : this(particles.toList(), quantifier)

            /**
             * Supplies the names used by isDeterministic. For (a|(a,b)) the first names are [a,
             * a], one of them distinct against two particles, so the choice is not deterministic.
             */
            override fun inferFirstElementName(): String =
                particles.first().inferFirstElementName()
            
            // A choice is deterministic when every alternative starts with a different element name
            // and is deterministic itself.
            override fun isDeterministic(): Boolean =
                particles.map { it.inferFirstElementName() }.distinct().size == particles.size &&
                    particles.all { it.isDeterministic() }

            override fun StringBuilder.appendXmlString(
                options: Options,
                state: State,
            ) {
                append("(")
                // Same layout as a sequence but with "|" as the separator, so (a|b)* round-trips.
                particles.forEachIndexed { index, particle ->
                    if (index > 0) {
                        append("|")
                    }
                    with(particle) { appendXmlString(options, state) }
                }
                append(")")
                with(quantifier) { appendXmlString(options, state) }
            }
        }
    }

    /**
     * EMPTY, ANY, MIXED_CONTENT and ELEMENT keep this default; only the two list classes override
     * it.
     */
    public open fun isDeterministic(): Boolean =
        true

    /**
     * The representation is appended right after a name or closing parenthesis. EXACTLY_ONE
     * appends nothing, so a default leaf prints as just its name.
     */
    public enum class Quantifier(public val representation: String) : XmlEncodable {
        EXACTLY_ONE(""),
        ZERO_OR_ONE("?"),
        ZERO_OR_MORE("*"),
        ONE_OR_MORE("+"),
        ;
        
        override fun StringBuilder.appendXmlString(
            options: Options,
            state: State
        ) {
            append(representation)
        }
    }

}
