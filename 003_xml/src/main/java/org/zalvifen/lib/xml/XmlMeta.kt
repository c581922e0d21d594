/*
 * Holds the values of an XML declaration and writes them as <?xml ... ?>. Version, encoding and
 * standalone are added in that order, each only when non-null, and the source range is kept but
 * never written.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.meta.source.SourceRange

public data class XmlMeta(
    val version: XmlVersion?,
    val encoding: XmlEncoding? = null,
    val standalone: Boolean? = null,
    override val sourceRange: SourceRange? = null
) : XmlEncodable, XmlLocatable {
    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
        fun appendAttribute(
            name: String,
            value: String
        ) {
            with(options.quoteStyle) {
                // Each attribute begins with a space. Example with double quotes: standalone true
                // adds standalone="yes".
                append(" $name=$char$value$char")
            }
        }

        append("<?xml")
        version?.also { appendAttribute("version", version.toString()) }
        encoding?.also { appendAttribute("encoding", it.toString()) }
        standalone?.also { appendAttribute("standalone", if (it) "yes" else "no") }
        append("?>")
    }
}
