package org.zalvifen.lib.xml

/**
 * Represents encodable object that supports to be nested in xml content.
 */
public interface XmlEncodable {
    public fun StringBuilder.appendXmlString(options: Options, state: State)

    public fun encodeToXmlString(options: Options = Options.DEFAULT): String {
        val b = StringBuilder()
        // Every top-level encode starts at nesting level 0 with element-tree mode off.
        b.appendXmlString(options, State.INITIAL)
        return b.toString()
    }

    /**
     * Options while encoding xml.
     */
    public data class Options(
        /** Affects serialization of attributes only */
        val quoteStyle: QuoteStyle = QuoteStyle.DOUBLE,

        public val charRefStyle: XmlCharRef.Style = XmlCharRef.Style.Decimal,

        public val intendStyle: IndentStyle = IndentStyle.Spaces(4),
    ) {
        public companion object {
            /**
             * A single shared default instance, used when no options are given.
             */
            public val DEFAULT: Options = Options()
        }
    }

    /**
     * Defines quote style for attribute values.
     */
    public enum class QuoteStyle(val char: Char) {
        /**
         * Either quote works, because value escaping also escapes both quote characters.
         */
        SINGLE('\''),
        DOUBLE('"'),
    }

    public sealed interface IndentStyle {
        public data object Tabs : IndentStyle
        /**
         * Indent with [amount] many spaces.
         */
        public data class Spaces(val amount: Int) : IndentStyle
    }

    /**
     * State while encoding.
     */
    public data class State(
        /**
         * Indent level is nesting level, so distinct from character indentation.
         */
        val indentLevel: Int,

        val isElementTreeMode: Boolean,
    ) {
        /**
         * Returns a new State and leaves this one unchanged, so callers pass the result on to
         * nested content.
         */
        public fun withIndentIncreased(): State = copy(indentLevel = indentLevel + 1)

        companion object {
            public val INITIAL: State = State(indentLevel = 0, isElementTreeMode = false)
        }
    }
}
