package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

@JvmInline
public value class XmlEntityValue(public val text: String) : XmlEncodable {
    override fun StringBuilder.appendXmlString(options: Options, state: State) {
        val b = this
        // The value is wrapped in the configured quote character. Its text keeps the references it
        // was declared with, so only the quote and '%' are written as character references.
        val quote = options.quoteStyle.char
        b.append(options.quoteStyle.char)
        b.append(text.replace("%", "&#37;").replace("$quote", "&#${quote.code};"))
        b.append(options.quoteStyle.char)
    }
}
