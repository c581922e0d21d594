/*
 * Writes external and public identifiers as identifier text, wrapping each literal in the quote
 * character from the encoding options. External writes the SYSTEM form when it has no public
 * identifier and the PUBLIC form with both literals otherwise, while Public writes only the public
 * literal.
 */
package org.zalvifen.lib.xml

public sealed interface XmlIdentifier: XmlEncodable {
    public data class External(
        val systemIdentifier: String,
        val publicIdentifier: String? = null,
    ) : XmlIdentifier {
        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            // Example with double quotes: system "a.dtd" and no public identifier gives SYSTEM
            // "a.dtd".
            if (publicIdentifier == null) {
                append("SYSTEM ")
                append(options.quoteStyle.char)
                append(systemIdentifier)
                append(options.quoteStyle.char)

            } else {
                append("PUBLIC ")
                append(options.quoteStyle.char)
                append(publicIdentifier)
                append(options.quoteStyle.char)
                // Without this space the two quoted literals would run together.
                append(" ")
                append(options.quoteStyle.char)
                append(systemIdentifier)
                append(options.quoteStyle.char)
            }
        }
    }

    public data class Public(
        val publicIdentifier: String
    ) : XmlIdentifier {
        override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
            append("PUBLIC ")
            append(options.quoteStyle.char)
            append(publicIdentifier)
            append(options.quoteStyle.char)
        }
    }
}
