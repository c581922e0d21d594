/*
 * Describes one diagnostic: its level, where it applies, its text and an optional underlying
 * exception.
 */
package org.zalvifen.lib.meta.report

import org.zalvifen.lib.meta.source.SourceRange

interface Report {
    val level: ReportLevel
    val sourceRange: SourceRange
    val message: String
    val cause: Throwable?
}
