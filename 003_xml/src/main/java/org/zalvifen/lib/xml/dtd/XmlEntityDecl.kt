/*
 * Sealed base for entity declarations, each of which has a name and encodes itself, plus a lookup
 * of the predefined XML entities.
 */
package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlEntityValue

public sealed interface XmlEntityDecl : XmlEncodable, XmlDtdMarkup {
    public val name: String

    public companion object {
        /**
         * Keyed by entity name, so PREDEFINED["amp"] is the internal general entity whose value is
         * the character reference &#38;. With associateBy, a repeated name would keep only its
         * last entry.
         */
        public val PREDEFINED: Map<String, XmlGeneralEntityDecl.Internal> = listOf(
            XmlGeneralEntityDecl.Internal(
                name = "lt",
                value = XmlEntityValue("&#60;"),
            ),
            XmlGeneralEntityDecl.Internal(
                name = "gt",
                value = XmlEntityValue("&#62;")
            ),
            XmlGeneralEntityDecl.Internal(
                name = "amp",
                value = XmlEntityValue("&#38;")
            ),
            XmlGeneralEntityDecl.Internal(
                name = "apos",
                value = XmlEntityValue("&#39;")
            ),
            XmlGeneralEntityDecl.Internal(
                name = "quot",
                value = XmlEntityValue("&#34;")
            ),
        ).associateBy { it.name }
    }
}
