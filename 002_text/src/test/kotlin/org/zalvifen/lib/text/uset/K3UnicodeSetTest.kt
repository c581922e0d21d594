/*
 * Tests for parsing Unicode set expressions and for K3UnicodeSetBuilder. parse runs toK3UnicodeSet
 * with TestResolver, so $[digits] is the only set variable and ${v} the only string variable.
 */
package org.zalvifen.lib.text.uset

import org.junit.jupiter.api.Test
import org.zalvifen.lib.text.TestResolver
import org.zalvifen.lib.text.variable.K3VariableId
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class K3UnicodeSetTest {
    private fun parse(text: String) = with(TestResolver) { text.toK3UnicodeSet() }

    @Test
    fun `Unicode sets parse and combine`() {
        assertEquals(K3UnicodeSet('0'.code..'9'.code, 'A'.code..'A'.code, 'a'.code..'z'.code), parse("[a-z\\u{41} \$[digits]]"))
        // A space-separated '-' between sets is difference: a to h minus the vowels leaves b to d
        // and f to h. In the next case '&' is intersection.
        assertEquals(K3UnicodeSet('b'.code..'d'.code, 'f'.code..'h'.code), parse("[[a-h] - [aeiou]]"))
        assertEquals(K3UnicodeSet('c'.code..'e'.code), parse("[[a-e]&[c-z]]"))
        assertEquals(K3UnicodeSet('x'.code..'y'.code), parse("[\${v}-y]".replace("\${v}", "x")))
        val inverted = parse("[^a-z]") as K3UnicodeSet
        assertTrue('A'.code in inverted && 'q'.code !in inverted && 0x10FFFF in inverted)
        // A leading '-' is a literal, and {a} is a string of one code point.
        assertEquals(K3UnicodeSet('-'.code..'-'.code, 'a'.code..'a'.code), parse("[-a]"))
        assertEquals(K3UnicodeSet('a'.code..'a'.code), parse("[{a}]"))
        assertEquals(K3UnicodeSet('x'.code..'x'.code, 0x1F600..0x1F600), parse("[{\\u{1F600}}x]"))
    }

    @Test
    fun `Unicode set refusals`() {
        for (text in listOf("[\\uFFFF]", "[\\x41]", "[\\U0001F600]", "[\\N{LATIN SMALL LETTER A}]", "[\\t]", "[{ab}]", "[\\u{41 42}]")) {
            assertIs<DisallowedInKeyboard3>(parse(text), text)
        }
        assertEquals(NoSuchUSetVar(K3VariableId("none")), parse("[\$[none]]"))
        assertEquals(NoSuchStringVar(K3VariableId("none")), parse("[\${none}]"))
        // ${v} resolves to "xy", two code points, so it cannot be one member of the set.
        assertIs<DisallowedInKeyboard3>(parse("[\${v}]"))
        assertIs<SyntaxError>(parse("[z-a]"))
        assertIs<SyntaxError>(parse("[a"))
    }

    @Test
    fun `the builder keeps ranges sorted and merged`() {
        val set = buildK3UnicodeSet {
            union(10..20)
            union(30..40)
            union(21)
            union(K3UnicodeSet(25..29))
        }
        // Adjacent ranges merge: 21 joins 10..20, and 25..29 joins 30..40, which leaves the gap
        // 22..24.
        assertEquals(K3UnicodeSet(10..21, 25..40), set)
        assertTrue(21 in set && 22 !in set)
        assertFalse(5 in set)

        val builder = K3UnicodeSetBuilder()
        builder.union(0..100)
        builder.difference(K3UnicodeSet(10..19, 50..200))
        builder.intersect(K3UnicodeSet(5..60))
        // 0..100 minus 10..19 and 50..200 leaves 0..9 and 20..49; intersecting with 5..60 then
        // gives 5..9 and 20..49.
        assertEquals(K3UnicodeSet(5..9, 20..49), builder.toK3UnicodeSet())
        builder.invert()
        // invert complements the set over the whole range 0..0x10FFFF.
        assertEquals(K3UnicodeSet(0..4, 10..19, 50..0x10FFFF), builder.toK3UnicodeSet())
    }
}
