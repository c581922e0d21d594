package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

@JvmInline
public value class XmlEntityValue(public val text: String) : XmlEncodable {
    override fun StringBuilder.appendXmlString(options: Options, state: State) {
        // The value is wrapped in the configured quote character. Its text keeps the references it
        // was declared with, so only the quote and '%' are written as character references, in the
        // configured style.
        val quote = options.quoteStyle.char
        append(options.quoteStyle.char)
        append(text.replace("%", charRefOf('%', options)).replace("$quote", charRefOf(quote, options)))
        append(options.quoteStyle.char)
    }

    private fun charRefOf(char: Char, options: Options): String = when (val style = options.charRefStyle) {
        XmlCharRef.Style.Decimal -> XmlCharRef.START_TOKEN_DECIMAL + char.code
        is XmlCharRef.Style.Hexadecimal -> XmlCharRef.START_TOKEN_HEXADECIMAL + char.code.toHexString(style.format)
    } + XmlCharRef.END_TOKEN
}
