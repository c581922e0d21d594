/*
 * Represents a CDATA section as partial element content, writing its text between the CDATA start
 * and end tokens.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State
public data class XmlCDATASection(val text: String) : XmlEncodable, XmlContent.Partial {

	override fun StringBuilder.appendXmlString(options: Options, state: State) {
		append(START_TOKEN)
		// Text is appended verbatim, with no escaping.
		append(text)
		append(END_TOKEN)
	}

	public companion object {

		public const val START_TOKEN: String = "<![CDATA["

		public const val END_TOKEN: String = "]]>"

	}

}
