/*
 * Sorts reports into three sealed severity groups, each supplying the Report level: Fatal and
 * Error both give ERROR, and Warning gives WARNING.
 */
package org.zalvifen.lib.xml.parser.violation

import org.zalvifen.lib.meta.report.Report
import org.zalvifen.lib.meta.report.ReportLevel

sealed interface Violation : Report {

    sealed interface Fatal : Violation {
        override val level get() = ReportLevel.ERROR

    }
    sealed interface Error : Violation {
        override val level get() = ReportLevel.ERROR
    }
    sealed interface Warning : Violation {
        override val level get() = ReportLevel.WARNING
    }
}
