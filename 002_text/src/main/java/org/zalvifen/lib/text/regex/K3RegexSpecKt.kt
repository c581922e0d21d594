/*
 * Casts the Kudzu parser context to K3RegexParserContext, throwing ClassCastException otherwise.
 */
package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.parser.ParserContext

internal fun ParserContext.inferRegexParserCtx() =
  this as K3RegexParserContext
