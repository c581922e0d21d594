/*
 * Holds an attribute's name, value and optional source range, and writes the attribute as
 * name=value with no surrounding whitespace.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

public data class XmlAttribute(
	val name: String,
	val value: XmlAttributeValue,
	override val sourceRange: SourceRange? = null
) : XmlEncodable, XmlLocatable {

	override fun StringBuilder.appendXmlString(options: Options, state: State) {
		append(name)
		append("=")
		// The value adds its own quotes and escaping; the name is appended verbatim.
		with(value) { appendXmlString(options, state) }
	}

}
