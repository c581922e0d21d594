package org.zalvifen.lib.xml

@JvmInline
public value class XmlEntityValue(public val text: String) : XmlEncodable {
    override fun appendXmlString(b: StringBuilder, options: Options, state: State) {
        // The value is wrapped in the configured quote character, and its text is escaped first.
        b.append(options.quoteStyle.char)
        b.append(text.encodeToXmlString())
        b.append(options.quoteStyle.char)
    }
}
