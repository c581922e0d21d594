/*
 * Report severities listed from ERROR down to HINT; MutableReportList keeps one counter for each.
 */
package org.zalvifen.lib.meta.report

enum class ReportLevel {
    ERROR,
    WARNING,
    INFO,
    HINT,
}
