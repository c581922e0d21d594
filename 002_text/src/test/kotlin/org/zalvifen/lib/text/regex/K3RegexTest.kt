/*
 * Tests for search and replace patterns over K3 strings. regex compiles a pattern with
 * TestResolver and one marker pool shared by the class, and find returns the atom range of one
 * group of the match, or null when nothing matches.
 */
package org.zalvifen.lib.text.regex

import org.junit.jupiter.api.Test
import org.zalvifen.lib.text.K3MutableMarkerPool
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.TestResolver
import org.zalvifen.lib.text.asK3String
import org.zalvifen.lib.text.buildK3String
import org.zalvifen.lib.text.mutableK3MarkerPoolOf
import org.zalvifen.lib.text.variable.K3VariableId
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class K3RegexTest {
    private val pool: K3MutableMarkerPool = mutableK3MarkerPoolOf()

    private fun regex(pattern: String) = pattern.toK3SearchRegex(TestResolver, pool)

    /** The matched range of [pattern] in [text], or null. */
    private fun find(pattern: String, text: K3String, group: Int = 0) =
        text.search(regex(pattern) as K3SearchRegex)?.group(group)?.rangeInText

    @Test
    fun `a search regex finds the leftmost match and its groups`() {
        // Group 0 covers "abc9" at 2..5. A group that matched a set variable also records the
        // variable id and the index of the member it matched: here 1, for "bc" in s.
        val result = "xxabc9".asK3String().search(regex("(a)(\$[s])\\d") as K3SearchRegex)!!
        assertEquals(2..5, result.group(0)!!.rangeInText)
        assertEquals(K3SearchResult.CapturedText("a".asK3String(), 2..2), result.group(1))
        assertEquals(K3SearchResult.CapturedSet("bc".asK3String(), 3..4, K3VariableId("s"), 1), result.group(2))
        // The pattern has only two groups, so group 3 is null.
        assertNull(result.group(3))
        // A branch that fails leaves no capture behind.
        val second = "ay".asK3String().search(regex("(?:(a)x|(a)y)") as K3SearchRegex)!!
        // Group 1 sits in the branch that failed on 'y', so only group 2 is set.
        assertNull(second.group(1))
        assertEquals(K3SearchResult.CapturedText("a".asK3String(), 0..0), second.group(2))
    }

    @Test
    fun `search patterns match the end of the text`() {
        val marked = buildK3String {
            append("ab")
            appendMarker(pool.getOrAllocateByName("x"))
        }
        // Each match must end at the end of its text. For example, "a{2,3}" in "baaaa" cannot
        // start at 1, because three a's would stop at 3, so it matches at 2..4. An empty text
        // selects marked, where the marker is atom 2.
        val cases = listOf(
            Triple("[a-c]z", "qbz", 1..2),
            Triple("[^a-c]", "ab!", 2..2),
            Triple("\\s\\w", "a b", 1..2),
            Triple(".", "ab", 1..1),
            Triple("a{2,3}", "baaaa", 2..4),
            Triple("ba?c", "bc", 0..1),
            Triple("(?:x|yz)", "ayz", 1..2),
            Triple("^ab", "ab", 0..1),
            Triple("\${v}", "axy", 1..2),
            Triple("\$[digits]", "a7", 1..1),
            Triple("x\$[s]", "xbc", 0..2),
            Triple("\\u{62}\\m{x}", "", 1..2),
            Triple("b\\m{.}", "", 1..2),
        )
        for ((pattern, text, range) in cases) {
            val subject = if (text.isEmpty()) marked else text.asK3String()
            assertEquals(range, find(pattern, subject), pattern)
        }
        // "^b" fails because b is not at the start, "a" fails because it does not reach the end,
        // and "[^b]" does not match the trailing marker.
        assertNull(find("^b", "ab".asK3String()))
        assertNull(find("a", "ab".asK3String()))
        assertNull(find("[^b]", marked))
    }

    @Test
    fun `search regex refusals`() {
        // A pattern that could match the empty string is refused.
        assertIs<RegexMustNotMatchEmpty>(regex(""))
        assertIs<RegexMustNotMatchEmpty>(regex("a?"))
        assertIs<SyntaxError>(regex("(ab"))
        assertIs<SyntaxError>(regex("a{1,2"))
        assertEquals(NoSuchSetVar(K3VariableId("nope")), regex("\$[nope]"))
        assertEquals(NoSuchStringVar(K3VariableId("nope")), regex("\${nope}"))
        // Ten capturing groups are a syntax error while nine compile, so nine is the most allowed.
        assertIs<SyntaxError>(regex("(a)".repeat(10)))
        assertIs<K3SearchRegex>(regex("(a)".repeat(9)))
        // Ten nested {1,9} groups or alternations saturate the maximum atom count, not overflow it.
        for (nested in listOf("(?:%s){1,9}", "(?:x|%s){1,9}")) {
            // Each fold step wraps the previous pattern, giving ten levels of {1,9}. 9 to the
            // tenth power is 3486784401, above Int.MAX_VALUE, so the count must stop at
            // Int.MAX_VALUE rather than wrap.
            val pattern = (1..10).fold("a") { inner, _ -> nested.format(inner) }
            assertEquals(Int.MAX_VALUE, (regex(pattern) as K3SearchRegex).maxAtomCount, pattern)
        }
    }

    @Test
    fun `a replace regex builds the replacement from the match`() {
        val result = "xabc".asK3String().search(regex("(a)(\$[s])") as K3SearchRegex)!!
        val replace = with(TestResolver) { with(pool) { "[\$1|\$[2:s]|\\m{x}|\${v}|\\u{41 42}|\\\\|\\\$|\$\$]".toK3ReplaceRegex() } }
        val expected = buildK3String {
            append("[a|bc|")
            appendMarker(pool.getByName("x")!!)
            append("|xy|AB|\\|\$|\$]")
        }
        assertEquals(expected, (replace as K3ReplaceRegex).getReplacementText(result))
        // $[1:t] names an unknown set, so building the replacement is refused.
        assertEquals(NoSuchSetVar(K3VariableId("t")), with(TestResolver) { with(pool) { "\$[1:t]".toK3ReplaceRegex() } })
        assertIs<SyntaxError>(with(TestResolver) { with(pool) { "\\u{}".toK3ReplaceRegex() } })
    }
}
