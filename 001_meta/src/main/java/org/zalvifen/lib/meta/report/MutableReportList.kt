/*
 * Collects reports in the order they are added and keeps one running count per level, so callers
 * can read how many errors or warnings exist without scanning the list.
 */
package org.zalvifen.lib.meta.report

class MutableReportList {
    private val reports: MutableList<Report> = mutableListOf()

    var numErrorReports: Int = 0
        private set
    var numWarningReports: Int = 0
        private set
    var numInfoReports: Int = 0
        private set
    var numHintReports: Int = 0
        private set

    /**
     * Appends the report and increments only the counter that matches its level, so each count
     * equals the number of stored reports at that level.
     */
    fun add(report: Report) {
        reports += report
        when (report.level) {
            ReportLevel.ERROR -> numErrorReports++
            ReportLevel.WARNING -> numWarningReports++
            ReportLevel.INFO -> numInfoReports++
            ReportLevel.HINT -> numHintReports++
        }
    }

    operator fun plusAssign(report: Report) = add(report)

    /**
     * Returns a copy, so later add or clear calls do not change a list that was already handed
     * out.
     */
    fun toReportList(): List<Report> = reports.toList()

    /**
     * Resets the list and all four counters together, so the counts stay in step with the stored
     * reports.
     */
    fun clear() {
        reports.clear()
        numErrorReports = 0
        numWarningReports = 0
        numInfoReports = 0
        numHintReports = 0
    }
}
