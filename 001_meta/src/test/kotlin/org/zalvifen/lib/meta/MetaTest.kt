/*
 * Unit tests for the report list and for source positions, ranges and text files. Ref is a fixed
 * file reference that prints as a.xml, and TestReport is a minimal Report at a chosen level, whose
 * message is the level name.
 */
package org.zalvifen.lib.meta

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.report.Report
import org.zalvifen.lib.meta.report.ReportLevel
import org.zalvifen.lib.meta.source.SourceFileRef
import org.zalvifen.lib.meta.source.SourcePosition
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.meta.source.TextSourceFile
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class MetaTest {
    private object Ref : SourceFileRef {
        override fun toString() = "a.xml"
    }

    private class TestReport(override val level: ReportLevel) : Report {
        override val sourceRange = SourceRange(Ref, SourcePosition())
        override val message = level.name
        override val cause: Throwable? = null
    }

    @Test
    fun `reports are collected and counted by level`() {
        val reports = MutableReportList()
        reports.add(TestReport(ReportLevel.ERROR))
        reports.add(TestReport(ReportLevel.WARNING))
        reports.add(TestReport(ReportLevel.WARNING))
        reports.add(TestReport(ReportLevel.HINT))
        val snapshot = reports.toReportList()
        // Counts are read in the order error, warning, info, hint: one error, two warnings, no
        // info and one hint were added.
        assertEquals(listOf(1, 2, 0, 1), with(reports) { listOf(numErrorReports, numWarningReports, numInfoReports, numHintReports) })

        reports.clear()
        assertEquals(listOf(0, 0, 0, 0), with(reports) { listOf(numErrorReports, numWarningReports, numInfoReports, numHintReports) })
        // The list taken before clear still holds all four reports, so toReportList returns a
        // separate list rather than a live view.
        assertEquals(4, snapshot.size)
        assertTrue(reports.toReportList().isEmpty())
    }

    @Test
    fun `positions and ranges order, compare and print`() {
        val positions = listOf(SourcePosition(2, 1), SourcePosition(1, 80), SourcePosition())
        // Sorting is by line, then by column, so 1:80 comes before 2:1, and the no-argument
        // position is 1:1.
        assertEquals(listOf("1:1", "1:80", "2:1"), positions.sorted().map { it.toString() })
        assertEquals(SourcePosition(1, 1), SourcePosition())

        val range = SourceRange(Ref, SourcePosition(1, 1), SourcePosition(2, 5))
        // A range prints as the file followed by start and end in half-open bracket form.
        assertEquals("a.xml[1:1,2:5)", range.toString())
        assertEquals(range, SourceRange(Ref, SourcePosition(1, 1), SourcePosition(2, 5)))
        assertNotEquals(range, SourceRange(Ref, SourcePosition(1, 1)))
        // A range built from one position is empty, with its end equal to its start, which is also
        // why it differs from the range ending at 2:5.
        assertEquals(SourceRange(Ref, SourcePosition(3, 3), SourcePosition(3, 3)), SourceRange(Ref, SourcePosition(3, 3)))

        val file = TextSourceFile(Ref, "<a/>")
        assertEquals(TextSourceFile(Ref, "<a/>"), file)
        assertNotEquals(TextSourceFile(Ref, "<b/>"), file)
    }

    @Test
    fun `a backwards range is refused`() {
        // The end 1:9 comes before the start 2:1, and the constructor refuses such a range with
        // IllegalArgumentException.
        assertThrows<IllegalArgumentException> { SourceRange(Ref, SourcePosition(2, 1), SourcePosition(1, 9)) }
    }
}
