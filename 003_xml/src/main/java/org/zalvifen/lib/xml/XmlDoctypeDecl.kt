/*
 * Writes a DOCTYPE declaration as a single line. It appends the start token and the root element
 * name, then the external identifier if present, then the internal subset in brackets if present,
 * and finally the closing token. Both nested parts get the same options and state this method was
 * given.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.XmlEncodable.Options
import org.zalvifen.lib.xml.XmlEncodable.State

data class XmlDoctypeDecl(
    val rootElementName: String,
    val externalId: XmlIdentifier.External?,
    val internalSubset: XmlDtd?,
) : XmlEncodable {
    override fun StringBuilder.appendXmlString(
        options: Options,
        state: State
    ) {
        append(START_TOKEN)
        append(" ")
        append(rootElementName)
        if (externalId != null) {
            append(" ")
            // The external identifier is written as its SYSTEM or PUBLIC form.
            with(externalId) {
                appendXmlString(options, state)
            }
        }
        // No newline or extra indent surrounds the subset here, so a declaration with a root name
        // of note and only a subset reads <!DOCTYPE note [...]>.
        if (internalSubset != null) {
            append(" ")
            append(INTERNAL_SUBSET_START_TOKEN)
            with(internalSubset) {
                appendXmlString(options, state)
            }
            append(INTERNAL_SUBSET_END_TOKEN)
        }
        append(END_TOKEN)
    }

    companion object {
        const val START_TOKEN = "<!DOCTYPE"
        const val END_TOKEN = ">"
        const val INTERNAL_SUBSET_START_TOKEN = "["
        const val INTERNAL_SUBSET_END_TOKEN = "]"
    }
}
