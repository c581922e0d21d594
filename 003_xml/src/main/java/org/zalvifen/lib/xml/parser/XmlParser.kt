/*
 * Exposes two entry points that run an XmlSpec grammar rule over a text source file, one for a
 * full document and one for an external DTD subset. Both bring the caller's MutableReportList into
 * scope with `with`, so parseXmlString runs with it as its receiver context.
 */
package org.zalvifen.lib.xml.parser

import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.source.TextSourceFile
import org.zalvifen.lib.xml.XmlEncoding
import org.zalvifen.lib.xml.XmlSpec
import org.zalvifen.lib.xml.XmlVersion
import org.zalvifen.lib.xml.dtd.XmlDtd

object XmlParser {
  enum class ValidationStrategy {
    STRICT,
    LAX,
    NONE,
  }

  enum class WhitespaceStrategy {
    KEEP,
    TRIM,
  }

  data class Options(
    val implicitXmlVersion: XmlVersion = XmlVersion.XML_1_0,
    val implicitEncoding: XmlEncoding = XmlEncoding.UTF_8,
    val validationStrategy: ValidationStrategy = ValidationStrategy.NONE,
    val whitespaceStrategy: WhitespaceStrategy = WhitespaceStrategy.KEEP,
    val provideSourceRanges : Boolean = false,
    // 10 MiB
    val maxDocumentSize : UInt = 10485760u,
    // 10 KiB
    val maxExpansionSize : UInt = 10240u,
  ) {
    companion object {
      /**
       * A single shared instance that both entry points use as their default, so callers who omit
       * options reuse it instead of building a new one.
       */
      internal val DEFAULT = Options()
    }
  }

  fun parseDocument(
    reports: MutableReportList,
    file: TextSourceFile,
    options: Options = Options.DEFAULT,
    implicitDtd: XmlDtd? = null
  ) = with(reports) { XmlSpec.document.parseXmlString(file, options, implicitDtd) }


  /**
   * Unlike parseDocument, this entry point takes no implicit DTD and parses against
   * XmlSpec.extSubset.
   */
  fun parseDtd(
    reports: MutableReportList,
    file: TextSourceFile,
    options: Options = Options.DEFAULT,
  ) = with(reports) { XmlSpec.extSubset.parseXmlString(file, options) }
}
