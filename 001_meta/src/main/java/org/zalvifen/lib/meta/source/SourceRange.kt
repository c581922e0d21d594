/*
 * Spans a half-open region of one file, from start up to but not including endExclusive. The
 * constructor checks that the range is not backwards, equality compares file, start and end, and
 * the text form looks like ref[2:1,2:5).
 */
package org.zalvifen.lib.meta.source

class SourceRange(
    val fileRef: SourceFileRef,
    val start: SourcePosition,
    val endExclusive: SourcePosition,
) {
    init {
        // An equal start and end is allowed and gives an empty range, while a start of 3:1 with an
        // end of 2:9 throws IllegalArgumentException.
        require(start <= endExclusive) { "Source ranges cannot be constructed backwards." }
    }

    /**
     * Builds an empty range at one position, so 4:2 gives ref[4:2,4:2).
     */
    constructor(
        fileRef: SourceFileRef,
        position: SourcePosition,
    ) : this(fileRef, position, position)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SourceRange

        if (fileRef != other.fileRef) return false
        if (start != other.start) return false
        if (endExclusive != other.endExclusive) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fileRef.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + endExclusive.hashCode()
        return result
    }

    override fun toString(): String = "$fileRef[$start,$endExclusive)"
}
