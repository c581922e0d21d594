package org.zalvifen.lib.xml

import com.copperleaf.kudzu.parser.text.BaseTextParser

/**
 * Accepts only space, tab, CR and LF. When allowEmptyInput is false, at least one of these
 * characters is required.
 */
class XmlWhitespaceParser(allowEmptyInput: Boolean) : BaseTextParser(
    // accepted characters
    { _, c ->
        when (c) {
            '\n', '\t', '\r', ' ' -> true
            else                  -> false
        }
    },
    // validity of the parsed text
    { substring -> allowEmptyInput || substring.isNotEmpty() },
    // error message for invalid text
    { if (allowEmptyInput) "" else "Required whitespace not found" },
    allowEmptyInput
)
