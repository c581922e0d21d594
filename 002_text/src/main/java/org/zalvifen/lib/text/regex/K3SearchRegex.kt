package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.parser.ParserException
import org.zalvifen.lib.text.K3MutableMarkerPool
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.variable.K3VariableResolver

class K3SearchRegex(
    val rootInstr: K3SearchInstr,
    val minAtomCount: Int,
    val maxAtomCount: Int,
) : K3SearchRegexOrError {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is K3SearchRegex) return false

        // The Int fields are compared before the possibly deep instruction tree.
        if (minAtomCount != other.minAtomCount) return false
        if (maxAtomCount != other.maxAtomCount) return false
        if (rootInstr != other.rootInstr) return false

        return true
    }

    /**
     * Uses the same three fields that equals compares, so equal regexes hash alike.
     */
    override fun hashCode(): Int {
        var result = minAtomCount
        result = 31 * result + maxAtomCount
        result = 31 * result + rootInstr.hashCode()
        return result
    }
}

/**
 * Converts the [String] to a [K3SearchRegex], will return Error
 * or the new Regex with parse tree
 */
@WillRequireMigrationToRichErrors
fun String.toK3SearchRegex(
    variableResolver: K3VariableResolver,
    
    // State
    markerPool: K3MutableMarkerPool,
): K3SearchRegexOrError {
    // Empty check first
    if (this.isEmpty()) {
        // Empty input is rejected before parsing, with the same error as a pattern whose minimum
        // atom count is zero.
        return RegexMustNotMatchEmpty(this)
    }

    // We start by trying to parse the String, it should
    // conform the regex spec tree.
    try {
        // Parser failures come back as K3RegexParserError, whose own error is returned, or as
        // ParserException, which becomes SyntaxError.
        val (node, remaining) = K3SearchRegexSpec.searchRegex.parse(
            K3RegexParserContext(
                input = this,
                markerPool = markerPool,
                variableResolver = variableResolver,
            )
        )

        // Input left over after parsing means the regex is malformed
        if (!remaining.isEmpty()) {
            return SyntaxError(this)
        }
        
        // The parsed node holds the whole search regex
        // as the K3search instruction tree.
        
        val regexRoot = node.value
        
        // We now need to scan the result and use
        // that to define the min and max instruction count
        // In order to verify that the regex is valid instructions.
        val minCount = regexRoot.minAtomCount()
        val maxCount = regexRoot.maxAtomCount()
        
        // A failure here throws IllegalArgumentException, which neither catch below handles, so it
        // reaches the caller.
        require(minCount in 0..maxCount) {
            "K3SearchRegex min/max atom count incorrect, " +
                "calculated minAtomCount=$minCount, maxAtomCount=$maxCount"
        }
        
        // A regex that can match zero atoms would match the empty string
        if (minCount == 0) {
            // Nonempty text can still parse to a tree with minCount 0, so this check is needed
            // besides the empty-string one.
            return RegexMustNotMatchEmpty(this)
        }
        
        // The search regex is the parsed tree together
        // with its min and max atom count.
        return K3SearchRegex(
            regexRoot,
            minCount,
            maxCount,
        )
        
    } catch (e: K3RegexParserError) {
        return e.error
    } catch (e: ParserException) {
        // The hint is the whole input string, not the failing position.
        return SyntaxError(this)
    }
}

/**
 * Search a [K3SearchRegex] in a [K3String]
 */
fun K3String.search(
    regex: K3SearchRegex,
): K3SearchResult? = K3RegexEngine.search(this, regex)
