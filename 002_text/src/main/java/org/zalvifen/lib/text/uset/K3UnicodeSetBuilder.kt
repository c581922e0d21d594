/*
 * Mutable builder that keeps a list of ranges sorted by start and merges overlapping or touching
 * ones as code points are added. Intersection, difference and complement rebuild the list, and
 * toK3UnicodeSet copies it into a K3UnicodeSet, whose constructor checks that the list is still
 * sorted and disjoint.
 */
package org.zalvifen.lib.text.uset

import kotlin.ranges.IntRange

import org.zalvifen.lib.text.unicode.UnicodeData

class K3UnicodeSetBuilder
private constructor(
    private val ranges: MutableList<IntRange>,
) {

    constructor() : this(mutableListOf())

    fun union(codePoint: Int) {
        union(codePoint..codePoint)
    }

    fun union(range: IntRange) {
        if (ranges.isEmpty()) {
            ranges.add(range)
            return
        }

        // With one range, a touching addition merges in place; otherwise the general insert path
        // below runs.
        if (ranges.size == 1) {
            ranges.first().let {
                if (it.intersects(range) || it.isAdjacentTo(range)) {
                    ranges[0] = ranges[0].union(range)
                    return
                }
            }
        }

        // Finds the slot by start; an equal start yields that index, otherwise the insertion point
        // is decoded from the negative result.
        val result = ranges.binarySearch {
            it.first.compareTo(range.first)
        }

        val insertIndex = when {
            result >= 0 -> result
            else -> -result - 1
        }
        ranges.add(insertIndex, range)

        // Merging starts at the left neighbour: for [1..3, 10..12] plus 4..9, 1..3 absorbs 4..9
        // and then 10..12, leaving [1..12].
        var mergeIndex = (insertIndex - 1).coerceAtLeast(0)
        while (mergeIndex + 1 < ranges.size) {
            val lhs = ranges[mergeIndex]
            val rhs = ranges[mergeIndex + 1]
            if (lhs.intersects(rhs).not() && lhs.isAdjacentTo(rhs).not()) {
                // The left neighbour may not touch the new range while the right one still does
                if (mergeIndex < insertIndex) {
                    mergeIndex++
                    continue
                }
                break
            }
            ranges[mergeIndex] = lhs.union(rhs)
            ranges.removeAt(mergeIndex + 1)
        }
    }

    fun union(unicodeSet: K3UnicodeSet) {
        if (ranges.isEmpty()) {
            // On an empty builder the other set's ranges are copied as they are, without merging
            // touching neighbours.
            ranges.addAll(unicodeSet.ranges)
        } else {
            unicodeSet.ranges.forEach { union(it) }
        }
    }

    fun intersect(unicodeSet: K3UnicodeSet) {
        val newRanges = mutableListOf<IntRange>()
        // Because both lists are sorted and disjoint, the pairwise clips also come out in sorted
        // order.
        ranges.forEach { range ->
            unicodeSet.ranges.forEach { otherRange ->
                if (range.intersects(otherRange)) {
                    newRanges.add(range.intersect(otherRange))
                }
            }
        }
        ranges.clear()
        ranges.addAll(newRanges)
    }

    fun difference(otherRange: IntRange) {
        val newRanges = mutableListOf<IntRange>()

        for (range in ranges) {
            val intersection = range.intersect(otherRange)

            if (intersection.isEmpty()) {
                newRanges.add(range)
            } else {
                // Each range splits into up to two leftover pieces: 1..10 minus 4..6 gives 1..3
                // and 7..10.
                if (range.first < intersection.first) {
                    newRanges.add(range.first until intersection.first)
                }
                if (range.last > intersection.last) {
                    newRanges.add(intersection.last + 1..range.last)
                }
            }
        }
        ranges.clear()
        ranges.addAll(newRanges)
    }

    fun difference(unicodeSet: K3UnicodeSet) {
        unicodeSet.ranges.forEach { difference(it) }
    }

    fun invert() {
        val invertedRanges = mutableListOf<IntRange>()

        // Takes the complement within 0..MAX_CODEPOINT, so [65..90] becomes [0..64,
        // 91..MAX_CODEPOINT].
        var currentStart = 0

        for (range in ranges) {
            if (range.first > currentStart) {
                invertedRanges.add(currentStart until range.first)
            }
            currentStart = range.last + 1
        }

        if (currentStart <= UnicodeData.MAX_CODEPOINT) {
            invertedRanges.add(currentStart..UnicodeData.MAX_CODEPOINT)
        }

        ranges.clear()
        ranges.addAll(invertedRanges)
    }

    fun toK3UnicodeSet(): K3UnicodeSet = K3UnicodeSet(ranges.toList())
}
