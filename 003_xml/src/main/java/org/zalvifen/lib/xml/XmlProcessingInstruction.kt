/*
 * Represents a processing instruction that serves as both DTD markup and partial content. It
 * writes the target between the start and end tokens, with optional text after it.
 */
package org.zalvifen.lib.xml

import org.zalvifen.lib.xml.dtd.XmlDtdMarkup

public data class XmlProcessingInstruction(
    val target: String,
    val instructionText: String?,
) : XmlEncodable, XmlDtdMarkup, XmlContent.Partial {
    override fun StringBuilder.appendXmlString(options: XmlEncodable.Options, state: XmlEncodable.State) {
        append(START_TOKEN)
        append(target)
        // Null text gives <?t?> and empty text gives <?t ?>. Any other text is padded with spaces,
        // as in <?t data ?>.
        if (instructionText != null) {
            append(" ")
            append(instructionText)
            if (instructionText.isNotEmpty()) {
                append(" ")
            }
        }
        append(END_TOKEN)
    }

    public companion object {
        public const val START_TOKEN: String = "<?"
        public const val END_TOKEN: String = "?>"
    }
}
