package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State
@JvmInline
public value class XmlEntityValue(public val text: String) : XmlEncodable {
    override fun StringBuilder.appendXmlString(options: Options, state: State) {
        val b = this
        // The value is wrapped in the configured quote character, and its text is escaped first.
        b.append(options.quoteStyle.char)
        b.append(text.encodeToXmlString())
        b.append(options.quoteStyle.char)
    }
}
