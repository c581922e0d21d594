/*
 * Represents a comment that can serve as element content or DTD markup, keeps an optional source
 * range, and writes its text between <!-- and -->.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.dtd.XmlDtdMarkup
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

public data class XmlComment(
	val text: String,
	override val sourceRange: SourceRange? = null
) : XmlEncodable, XmlLocatable, XmlDtdMarkup, XmlContent.Partial {

	override fun StringBuilder.appendXmlString(options: Options, state: State) {
		append(START_TOKEN)
		// Text is appended verbatim, without escaping.
		append(text)
		append(END_TOKEN)
	}

	public companion object {

		public const val START_TOKEN: String = "<!--"

		public const val END_TOKEN: String = "-->"

	}

}
