/*
 * Holds a line-and-column location with value equality and a "line:column" text form. Positions
 * are ordered by line first and by column only within the same line, and SourceRange relies on
 * this order to reject backwards ranges.
 */
package org.zalvifen.lib.meta.source

class SourcePosition(
    val lineNumber: Int,
    val lineColumn: Int,
) : Comparable<SourcePosition> {

    constructor() : this(1, 1)

    override fun compareTo(other: SourcePosition): Int = when (lineNumber == other.lineNumber) {
        true -> lineColumn compareTo other.lineColumn
        else -> lineNumber compareTo other.lineNumber
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SourcePosition

        if (lineNumber != other.lineNumber) return false
        if (lineColumn != other.lineColumn) return false

        return true
    }

    override fun hashCode(): Int {
        var result = lineNumber
        result = 31 * result + lineColumn
        return result
    }

    override fun toString(): String = "$lineNumber:$lineColumn"
}
