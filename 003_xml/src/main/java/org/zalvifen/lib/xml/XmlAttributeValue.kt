/*
 * Wraps attribute text in an inline value class and writes it quoted and escaped.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State
@JvmInline
public value class XmlAttributeValue(val text: String) : XmlEncodable {

	override fun toString(): String {
		return "XmlAttributeValue(text=$text)"
	}

	override fun StringBuilder.appendXmlString(options: Options, state: State) {
		// The configured quote character both opens and closes the value, and the text is escaped
		// by encodeToXmlString.
		append(options.quoteStyle.char)
		append(text.encodeToXmlString())
		append(options.quoteStyle.char)
	}

}
