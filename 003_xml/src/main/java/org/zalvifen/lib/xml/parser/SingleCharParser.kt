/*
 * Matches one character accepted by a predicate.
 */
package org.zalvifen.lib.xml.parser

import com.copperleaf.kudzu.parser.chars.BaseCharParser

public class SingleCharParser(public val isValidChar: (Char) -> Boolean) : BaseCharParser(isValidChar, { "isValidChar failed for char '$it'" }) {

    // The excluder is checked first, so a character it flags is rejected even when isValidChar
    // would accept it.
    public fun exceptIf(charExcluder: (Char) -> Boolean): SingleCharParser {
        return SingleCharParser { char ->
            if (charExcluder(char)) {
                false
            } else {
                isValidChar(char)
            }
        }
    }

}
