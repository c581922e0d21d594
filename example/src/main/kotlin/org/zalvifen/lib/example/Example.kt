/*
 * Shows the library's main entry points in turn. First it parses a small note document with an
 * internal DTD under STRICT validation, prints every report with its level and position, and
 * prints either the re-encoded document or the failure message. Then it builds a search pattern
 * that uses a set variable and a replacement that refers to match groups and another set, with
 * both resolved through Variables and a shared marker pool, and runs them on "banana". Finally it
 * normalizes a string written with a combining accent to NFC.
 */
package org.zalvifen.lib.example

import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.source.SourceFileRef
import org.zalvifen.lib.meta.source.TextSourceFile
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.WillRequireMigrationToRichErrors
import org.zalvifen.lib.text.asK3String
import org.zalvifen.lib.text.mutableK3MarkerPoolOf
import org.zalvifen.lib.text.normalize
import org.zalvifen.lib.text.regex.K3ReplaceRegex
import org.zalvifen.lib.text.regex.K3SearchRegex
import org.zalvifen.lib.text.regex.search
import org.zalvifen.lib.text.regex.toK3ReplaceRegex
import org.zalvifen.lib.text.regex.toK3SearchRegex
import org.zalvifen.lib.text.unicode.NormalizationForm
import org.zalvifen.lib.text.variable.K3VariableId
import org.zalvifen.lib.text.variable.K3VariableResolver
import org.zalvifen.lib.xml.parser.XmlParser

private val document = """
    <?xml version="1.0"?>
    <!DOCTYPE note [
      <!ENTITY sender "Ada">
      <!ELEMENT note (to, body)>
      <!ATTLIST note priority (low|high) "low">
      <!ELEMENT to (#PCDATA)>
      <!ELEMENT body (#PCDATA)>
    ]>
    <note><to>Bob</to><body>Greetings from &sender;.</body></note>
    """.trimIndent()

/** Set variables: vowels and their upper-case forms, in the same order. */
private object Variables : K3VariableResolver {
    // Any set id other than the two known ones throws NoSuchElementException.
    @OptIn(WillRequireMigrationToRichErrors::class)
    override fun resolveSetById(id: K3VariableId): List<K3String> = when (id.value) {
        "vowels" -> "aeiou".map { it.toString().asK3String() }
        "upper" -> "AEIOU".map { it.toString().asK3String() }
        else -> throw NoSuchElementException(id.value)
    }
}

@OptIn(WillRequireMigrationToRichErrors::class)
fun main() {
    val reports = MutableReportList()
    // The anonymous reference only supplies the file name that reports show in their positions.
    val file = TextSourceFile(object : SourceFileRef { override fun toString() = "note.xml" }, document)
    val parsed = XmlParser.parseDocument(reports, file, XmlParser.Options(validationStrategy = XmlParser.ValidationStrategy.STRICT))
    println("Reports: ${reports.toReportList().size}")
    reports.toReportList().forEach { println("  ${it.level} at ${it.sourceRange}: ${it.message}") }
    parsed.onSuccess { print(it.encodeToXmlString()) }.onFailure { println("Not parsed: ${it.message}") }

    val pool = mutableK3MarkerPoolOf()
    // Group 1 matches n and group 2 matches one member of the vowels set; the backslash keeps $
    // from starting a Kotlin string template. The result is cast to K3SearchRegex and throws if
    // the parse returned another type.
    val search = "(n)(\$[vowels])".toK3SearchRegex(Variables, pool) as K3SearchRegex
    // The with blocks supply Variables and pool as receivers for toK3ReplaceRegex. The replacement
    // refers to group 1 and to group 2 together with the upper set.
    val replace = with(Variables) { with(pool) { "\$1\$[2:upper]".toK3ReplaceRegex() } } as K3ReplaceRegex
    // !! throws if "banana" has no match.
    val match = "banana".asK3String().search(search)!!
    println("Match: ${match.group(0)!!.text.toText()} at ${match.group(0)!!.rangeInText}")
    println("Replacement: ${replace.getReplacementText(match).toText()}")

    // Under NFC, e followed by the combining acute accent U+0301 is composed into the single
    // character é.
    println("NFC: ${"Cafe\u0301".normalize(NormalizationForm.NFC)}")
}
