package org.zalvifen.lib.xml

@JvmInline
public value class XmlAttributeValue(val text: String) : XmlEncodable {

	override fun toString(): String {
		return "XmlAttributeValue(text=$text)"
	}

	override fun StringBuilder.appendXmlString(options: Options, state: State) {
		append(options.quoteStyle.char)
		// Only the text is encoded; the surrounding quote characters are written raw.
		append(encodeToXmlString(text))
		append(options.quoteStyle.char)
	}

}
