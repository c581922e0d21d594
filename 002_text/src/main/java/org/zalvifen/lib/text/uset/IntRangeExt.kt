/*
 * Range helpers used by the set builder to test overlap and adjacency, clip one range to another,
 * and span two ranges, all on inclusive bounds.
 */
package org.zalvifen.lib.text.uset

import kotlin.ranges.IntRange

internal fun IntRange.intersects(other: IntRange): Boolean {
    return this.first <= other.last && other.first <= this.last
}

internal fun IntRange.intersect(other: IntRange): IntRange {
    if (!this.intersects(other)) {
        return IntRange.EMPTY
    }
    return IntRange(
        start = maxOf(this.first, other.first),
        endInclusive = minOf(this.last, other.last)
    )
}

internal fun IntRange.isAdjacentTo(other: IntRange): Boolean {
    // The MAX_VALUE checks stop last + 1 from wrapping to a negative number and wrongly matching a
    // range that starts there.
    return (this.last != Int.MAX_VALUE && this.last + 1 == other.first) ||
            (other.last != Int.MAX_VALUE && other.last + 1 == this.first)
}

internal fun IntRange.union(other: IntRange): IntRange {
    // Returns the covering span, so gaps between the ranges get filled unless callers first check
    // overlap or adjacency.
    return IntRange(
        start = minOf(this.first, other.first),
        endInclusive = maxOf(this.last, other.last)
    )
}
