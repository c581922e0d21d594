@file:JvmName("XmlEncodableKt")

package org.zalvifen.lib.xml

/**
 * Appends the indentation of the current nesting level to this builder using the indentation provided in [options][options].
 */
public fun StringBuilder.appendIndent(options: XmlEncodable.Options, state: XmlEncodable.State) {
    when (val style = options.intendStyle) {
        is XmlEncodable.IndentStyle.Tabs -> {
            append("\t".repeat(state.indentLevel))
        }
        is XmlEncodable.IndentStyle.Spaces -> {
            // For example, Spaces(4) at level 3 gives 12 spaces. A negative amount makes repeat
            // throw.
            val len = style.amount * state.indentLevel
            append(" ".repeat(len))
        }
    }
}

/**
 * Returns a copy of this string with xml entities escaped.
 * Useful to put unverified text inside content or attributes.
 */
public fun String.encodeToXmlString(): String = buildString(capacity = this@encodeToXmlString.length + 32) {
    for (c in this@encodeToXmlString) {
        // All five predefined entities are escaped, so the result fits content and attributes with
        // either quote style.
        val encoded: Any = when (c) {
            '\'' -> "&apos;"
            '\"' -> "&quot;"
            '&' -> "&amp;"
            '<' -> "&lt;"
            '>' -> "&gt;"
            else -> c
        }

        append(encoded)
    }
}
