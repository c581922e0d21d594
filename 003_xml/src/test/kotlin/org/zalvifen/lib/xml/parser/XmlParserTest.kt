/*
 * Tests XmlParser end to end on in-memory text. Each parse goes through parseDocument with a fresh
 * MutableReportList and a TextSourceFile named by Ref, and Parsed pairs the Result with those
 * reports, reduced to report classes. assertFails checks both that the Result failed and that the
 * expected violation class was reported. The cases cover DTD declarations, entity and character
 * reference expansion, filled attribute defaults, writing documents back to XML, the three
 * validation strategies, fatal well-formedness failures, size limits, whitespace handling and
 * source ranges.
 */
package org.zalvifen.lib.xml.parser

import org.junit.jupiter.api.Test
import org.zalvifen.lib.meta.report.MutableReportList
import org.zalvifen.lib.meta.source.SourceFileRef
import org.zalvifen.lib.meta.source.SourcePosition
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.meta.source.TextSourceFile
import org.zalvifen.lib.xml.XmlAttributeValue
import org.zalvifen.lib.xml.XmlCDATASection
import org.zalvifen.lib.xml.XmlCharRef
import org.zalvifen.lib.xml.XmlContent
import org.zalvifen.lib.xml.XmlDoctypeDecl
import org.zalvifen.lib.xml.XmlDocument
import org.zalvifen.lib.xml.XmlElement
import org.zalvifen.lib.xml.XmlEncodable
import org.zalvifen.lib.xml.XmlEntityValue
import org.zalvifen.lib.xml.XmlIdentifier
import org.zalvifen.lib.xml.XmlVersion
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.parser.XmlParser.ValidationStrategy
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation
import kotlin.reflect.KClass
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class XmlParserTest {
    /**
     * Fixed file reference shared by every parse, so expected SourceRange values in the
     * source-range test must be built with this same object.
     */
    private object Ref : SourceFileRef {
        override fun toString() = "test.xml"
    }

    /**
     * document rethrows the parse's exception on failure, so a test that expects success fails
     * with the parser's own error. violations keeps only each report's runtime class, so
     * assertions compare kinds of problem and ignore messages and positions.
     */
    private class Parsed(val result: Result<XmlDocument>, val reports: MutableReportList) {
        val document get() = result.getOrThrow()
        val violations get() = reports.toReportList().map { it::class }
    }

    /**
     * options is built from strategy only when it is not passed; a call such as parse(text,
     * options = Options(whitespaceStrategy = ...)) uses Options' own default validation strategy,
     * not STRICT.
     */
    private fun parse(
        text: String,
        strategy: ValidationStrategy = ValidationStrategy.STRICT,
        options: XmlParser.Options = XmlParser.Options(validationStrategy = strategy),
    ): Parsed {
        val reports = MutableReportList()
        return Parsed(XmlParser.parseDocument(reports, TextSourceFile(Ref, text), options), reports)
    }

    /**
     * Both checks must hold: the Result must be a failure and the named class must appear among
     * the reports. Any other reports alongside it are allowed.
     */
    private fun assertFails(text: String, violation: KClass<*>, strategy: ValidationStrategy = ValidationStrategy.STRICT) {
        val parsed = parse(text, strategy)
        assertTrue(parsed.result.isFailure, "expected a failure for: $text")
        assertTrue(violation in parsed.violations, "expected ${violation.simpleName} in ${parsed.violations}")
    }

    /**
     * Covers a parameter entity used as an attribute type, a general entity, a notation, a nested
     * choice inside a sequence, mixed, ANY and EMPTY content, ID, enumerated, NOTATION and #FIXED
     * attributes, a comment, a processing instruction, a CDATA section and both decimal and
     * hexadecimal character references.
     */
    private val catalog = """
        <?xml version="1.0" encoding="UTF-8" standalone="no"?>
        <!DOCTYPE catalog [
          <!ENTITY % common "CDATA">
          <!ENTITY who "the world">
          <!NOTATION gif PUBLIC "-//gif">
          <!ELEMENT catalog (title, (book|magazine)*, note?)>
          <!ELEMENT title (#PCDATA)>
          <!ELEMENT book (#PCDATA|em)*>
          <!ATTLIST book id ID #REQUIRED
                         lang (en|fr) "en"
                         format NOTATION (gif) #IMPLIED
                         edition %common; #FIXED "1">
          <!ELEMENT magazine ANY>
          <!ELEMENT em (#PCDATA)>
          <!ELEMENT note EMPTY>
        ]>
        <catalog>
          <title>Hello, &who;!</title>
          <!-- first book -->
          <book id="b1">A &amp; B &#x41;&#66; <em>c</em><![CDATA[<d>]]></book>
          <?render fast?>
          <magazine><book id="b2" lang="fr"/></magazine>
          <note/>
        </catalog>
        """.trimIndent()

    @Test
    fun `a document parses with its DTD, expanded text and filled defaults`() {
        val parsed = parse(catalog)
        val document = parsed.document
        assertEquals(emptyList(), parsed.violations)
        assertEquals(XmlVersion.XML_1_0, document.meta.version)
        assertEquals(false, document.meta.standalone)
        assertEquals("catalog", document.dtd.rootElementName)
        val table = document.dtd.symbolTable
        assertEquals(setOf("catalog", "title", "book", "magazine", "em", "note"), table.declaredElements.keys)
        // edition is declared with %common;, so its type comes from expanding the parameter entity
        // to CDATA.
        assertEquals(XmlAttributeDecl.Type.CDATA, table.declaredAttributes["book"]!!["edition"]!!.type)
        assertEquals(XmlIdentifier.Public("-//gif"), table.declaredNotations["gif"]!!.identifier)

        // filterIsInstance drops whitespace text, the comment and the processing instruction, so
        // the destructuring takes the first four child elements in document order.
        val (title, book, magazine, note) = document.rootElement.content.partials.filterIsInstance<XmlElement>()
        // The &who; reference is expanded into the surrounding text, giving one CharData instead
        // of separate pieces.
        assertEquals(listOf(XmlContent.CharData("Hello, the world!", false)), title.content.partials)
        // &amp; becomes &, &#x41; becomes A and &#66; becomes B. The text run ends with the space
        // before <em>.
        assertEquals("A & B AB ", (book.content.partials.first() as XmlContent.CharData).text)
        // The CDATA section stays its own partial and its "<d>" is not parsed as markup.
        assertEquals(XmlCDATASection("<d>"), book.content.partials.last())
        // lang is filled from its default "en" and edition from its #FIXED value. format is
        // #IMPLIED with no default, so only three keys appear.
        assertEquals(
            mapOf("id" to "b1", "lang" to "en", "edition" to "1"),
            book.attributes.mapValues { it.value.value.text },
        )
        // An explicitly given value replaces the declared default "en".
        assertEquals("fr", (magazine.content.partials.single() as XmlElement).attributes["lang"]!!.value.text)
        assertTrue(note.content.partials.isEmpty())
    }

    @Test
    fun `an external DTD parses`() {
        val reports = MutableReportList()
        // The input is an external subset that begins with a text declaration giving only an
        // encoding, with no version.
        val dtd = XmlParser.parseDtd(
            reports,
            TextSourceFile(Ref, "<?xml encoding=\"UTF-8\"?>\n<!ELEMENT a (b)+>\n<!ELEMENT b EMPTY>\n<!ATTLIST b n NMTOKENS #IMPLIED>\n<!ELEMENT c (#PCDATA)*>\n<!ELEMENT d (e)>"),
            XmlParser.Options(validationStrategy = ValidationStrategy.STRICT),
        ).getOrThrow()
        // The quantifier in (b)+ belongs to the whole sequence list, not to the single
        // ELEMENT("b") inside it.
        val a = XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST(
            listOf(XmlContentSpec.ELEMENT_CONTENT.ELEMENT("b")),
            XmlContentSpec.Quantifier.ONE_OR_MORE,
        )
        assertEquals(a, dtd.symbolTable.declaredElements["a"]!!.contentSpec)
        assertEquals(XmlAttributeDecl.Type.NMTOKENS, dtd.symbolTable.declaredAttributes["b"]!!["n"]!!.type)
        // (#PCDATA)* with no element names equals MIXED_CONTENT() with no arguments.
        assertEquals(XmlContentSpec.MIXED_CONTENT(), dtd.symbolTable.declaredElements["c"]!!.contentSpec)
        // d's child e is never declared itself.
        assertEquals(setOf("a", "c", "d"), dtd.symbolTable.inferRootElementNames())
        // Both error and warning counts must be zero, not only the errors.
        assertEquals(0, reports.numErrorReports + reports.numWarningReports)
    }

    @Test
    fun `a parsed document is written back to XML that parses to an equal document`() {
        val text = """
            <!DOCTYPE r [
              <!ENTITY e 'entity &amp; "text"'>
              <!NOTATION n SYSTEM "n.exe">
              <!ELEMENT r (a|b)+>
              <!ATTLIST r v CDATA "d">
              <!ELEMENT a (#PCDATA)>
              <!ELEMENT b EMPTY>
            ]>
            <r><a>x &e; "y"</a><b/></r>
            """.trimIndent()
        val document = parse(text).document
        // Each option set changes the quote style, the indentation or the character reference
        // style. Every written form must parse back to a document equal to the first one. The
        // written text is passed as the assertion message.
        for (options in listOf(
            XmlEncodable.Options(),
            XmlEncodable.Options(XmlEncodable.QuoteStyle.SINGLE, intendStyle = XmlEncodable.IndentStyle.Tabs),
            XmlEncodable.Options(charRefStyle = XmlCharRef.Style.Hexadecimal.Uppercase),
        )) {
            val written = document.encodeToXmlString(options)
            assertEquals(document, parse(written).document, written)
        }
        val written = document.encodeToXmlString(XmlEncodable.Options(XmlEncodable.QuoteStyle.SINGLE))
        // The default v="d" filled in during parsing is written as an explicit attribute, using
        // the chosen single quotes.
        assertTrue("<r v='d'>" in written, written)
        // Inside a single-quoted entity value the double quotes stay literal, and &amp; keeps its
        // escaped form.
        assertTrue("<!ENTITY e 'entity &amp; \"text\"'>" in written, written)
        // In content, the expanded entity text is written with & escaped as &amp; and every double
        // quote as &quot;, including the literal quotes around y.
        assertTrue("<a>x entity &amp; &quot;text&quot; &quot;y&quot;</a>" in written, written)
    }

    @Test
    fun `the writer follows the character reference style and writes the external identifier`() {
        val entity = XmlGeneralEntityDecl.Internal("e", XmlEntityValue("50% \"off\""))
        // In an entity value the % and the double quote are written as character references,
        // decimal by default.
        assertEquals("<!ENTITY e \"50&#37; &#34;off&#34;\">", entity.encodeToXmlString())
        val hexadecimal = XmlEncodable.Options(charRefStyle = XmlCharRef.Style.Hexadecimal.Lowercase)
        // Under the lowercase hexadecimal style the same characters use the &#x form.
        assertEquals("<!ENTITY e \"50&#x25; &#x22;off&#x22;\">", entity.encodeToXmlString(hexadecimal))
        // With only a system identifier, the doctype is written in SYSTEM form with no bracketed
        // internal subset.
        assertEquals("<!DOCTYPE r SYSTEM \"r.dtd\">", XmlDoctypeDecl("r", XmlIdentifier.External("r.dtd"), null).encodeToXmlString())
    }

    @Test
    fun `a DTD built in code is written as declarations`() {
        // The declarations are written in the order given, each followed by a newline, and no
        // DOCTYPE line is produced. External is constructed with the system id first, yet it is
        // written as PUBLIC with the public id first. OPTIONAL(XmlAttributeValue("a")) is written
        // as the quoted default "a".
        val dtd = XmlDtd.of(
            "r",
            XmlGeneralEntityDecl.External("ext", XmlIdentifier.External("e.xml", "-//e")),
            XmlGeneralEntityDecl.ExternalUnparsed("pic", XmlIdentifier.External("p.gif"), "gif"),
            XmlNotationDecl("gif", XmlIdentifier.External("viewer")),
            XmlElementDecl("r", XmlContentSpec.MIXED_CONTENT(setOf("x"))),
            XmlAttributeDecl("r", "k", XmlAttributeDecl.Type.ENUMERATION("a", "b"), XmlAttributeDecl.Presence.OPTIONAL(XmlAttributeValue("a"))),
        )
        assertEquals(
            """
            <!ENTITY ext PUBLIC "-//e" "e.xml">
            <!ENTITY pic SYSTEM "p.gif" NDATA gif>
            <!NOTATION gif SYSTEM "viewer">
            <!ELEMENT r (#PCDATA|x)*>
            <!ATTLIST r k (a|b) "a">

            """.trimIndent(),
            dtd.encodeToXmlString(),
        )
    }

    @Test
    fun `validity problems are reported under LAX and STRICT`() {
        // Element r allows only a children, a must be EMPTY, and a requires k with the value x or
        // y. Each body below breaks exactly one of these rules.
        val dtd = """<!DOCTYPE r [<!ELEMENT r (a)*><!ELEMENT a EMPTY><!ATTLIST a k (x|y) #REQUIRED>]>"""
        val cases = mapOf(
            "<r><a k='x' other='1'/></r>" to ValidityViolation.UndeclaredAttributeSpecified::class,
            "<r><a/></r>" to ValidityViolation.RequiredAttribute::class,
            "<r><a k='z'/></r>" to InvalidAttributeValueViolation.NormalAttr::class,
            "<r>text</r>" to ValidityViolation.InvalidElementContent::class,
            "<r><a k='x'>no</a></r>" to ValidityViolation.InvalidElementContent::class,
        )
        // Every case runs under the default STRICT strategy. The specific class shows up in the
        // reports, but the exception itself carries WellFormedButInvalid.
        for ((body, violation) in cases) {
            assertFails(dtd + body, violation)
            val failure = parse(dtd + body).result.exceptionOrNull()
            assertIs<ValidityViolation.WellFormedButInvalid>((failure as XmlParserException).violation)
        }
        // The replace call renames the DOCTYPE to b while the root element stays a, so the
        // declared root does not match.
        assertFails("<!DOCTYPE a [<!ELEMENT a EMPTY>]><a/>".replace("DOCTYPE a", "DOCTYPE b"), ValidityViolation.InvalidRootElement::class)
        assertFails("$dtd<r><b/></r>", ValidityViolation.UndeclaredElement::class)
        // (a|(b|b)) offers two identical branches for b, so the content model is rejected as
        // nondeterministic even though the document's child is a.
        assertFails("<!DOCTYPE r [<!ELEMENT r (a|(b|b))><!ELEMENT a EMPTY><!ELEMENT b EMPTY>]><r><a/></r>", ValidityViolation.NonDeterministicContentModel::class)
        // Under LAX, a missing required attribute and a value that breaks #FIXED still fail the
        // parse.
        assertFails("$dtd<r><a/></r>", ValidityViolation.RequiredAttribute::class, ValidationStrategy.LAX)
        assertFails("<!DOCTYPE r [<!ELEMENT r EMPTY><!ATTLIST r f CDATA #FIXED 'a'>]><r f='b'/>", InvalidAttributeValueViolation.FixedAttr::class, ValidationStrategy.LAX)

        // Under LAX, an undeclared attribute and an undeclared element give no reports at all, and
        // the undeclared attribute is kept on the element.
        val lax = parse("$dtd<r><a k='x' other='1'/><b/></r>", ValidationStrategy.LAX)
        assertEquals(emptyList(), lax.violations)
        assertEquals(setOf("k", "other"), (lax.document.rootElement.content.partials[0] as XmlElement).attributes.keys)
        // NONE accepts an invalid enumeration value and text inside element-only content without
        // any report.
        val none = parse("$dtd<r><a k='z'/>text</r>", ValidationStrategy.NONE)
        assertEquals(emptyList(), none.violations)
    }

    @Test
    fun `fatal problems fail the parse with a report`() {
        val cases = mapOf(
            "<a></b>" to WellFormednessViolation.ElementTypeMismatch::class,
            "<a x='1' x='2'/>" to WellFormednessViolation.DuplicateAttribute::class,
            "<a>&nope;</a>" to WellFormednessViolation.UndeclaredGeneralEntityReferenced::class,
            "<!DOCTYPE a [<!ENTITY x '&y;'><!ENTITY y '&x;'>]><a>&x;</a>" to WellFormednessViolation.InfiniteEntityRecursion::class,
            "<?xml version='1.7'?><a/>" to WellFormednessViolation.UnrecognizedVersion::class,
            "<?xml version='1.0' encoding='EBCDIC'?><a/>" to WellFormednessViolation.UnrecognizedEncoding::class,
            "<a/><b/>" to WellFormednessViolation.RemainingInputLeft::class,
            "<a" to WellFormednessViolation.NoProductionRuleMatched::class,
        )
        // Each input runs under NONE, so validation cannot add failures of its own to these
        // well-formedness cases.
        for ((text, violation) in cases) assertFails(text, violation, ValidationStrategy.NONE)

        // Three references to a 50-character entity expand to 150 characters. That is above the
        // 120 limit set below, but fine under the default options.
        val big = "<!DOCTYPE a [<!ENTITY x '${"x".repeat(50)}'>]><a>&x;&x;&x;</a>"
        val limited = XmlParser.Options(maxExpansionSize = 120u)
        val reports = MutableReportList()
        assertTrue(XmlParser.parseDocument(reports, TextSourceFile(Ref, big), limited).isFailure)
        // Going over the limit gives exactly one report, of the expansion-size kind.
        assertIs<WellFormednessViolation.MaxExpansionSizeExceeded>(reports.toReportList().single())
        // With default options all three expansions become character data, and their lengths add
        // up to 3 × 50 = 150.
        assertEquals(150, parse(big, ValidationStrategy.NONE).document.rootElement.content.partials.sumOf { (it as XmlContent.CharData).text.length })
    }

    @Test
    fun `the size limit, the whitespace strategy and bad general entity references`() {
        val reports = MutableReportList()
        // 47 characters, but 87 bytes in UTF-8.
        val large = TextSourceFile(Ref, "<a>${"é".repeat(40)}</a>")
        // The limit counts bytes, not characters: the 87 UTF-8 bytes exceed 64, although the 47
        // characters would not.
        val failure = XmlParser.parseDocument(reports, large, XmlParser.Options(maxDocumentSize = 64u)).exceptionOrNull()
        assertIs<WellFormednessViolation.MaxDocumentSizeExceeded>((failure as XmlParserException).violation)
        // The violation carried by the exception is the same one recorded as the only report.
        assertEquals(listOf(failure.violation), reports.toReportList())

        val text = "<a>  x  <b/> </a>"
        // Any partial that is not character data is mapped to the placeholder "<b/>".
        fun texts(strategy: XmlParser.WhitespaceStrategy) = parse(text, options = XmlParser.Options(whitespaceStrategy = strategy))
            .document.rootElement.content.partials.map { (it as? XmlContent.CharData)?.text ?: "<b/>" }
        // KEEP leaves the text runs untouched, including the whitespace-only run after <b/>.
        assertEquals(listOf("  x  ", "<b/>", " "), texts(XmlParser.WhitespaceStrategy.KEEP))
        // TRIM strips the spaces around x and drops the whitespace-only run completely, leaving
        // two partials.
        assertEquals(listOf("x", "<b/>"), texts(XmlParser.WhitespaceStrategy.TRIM))

        // A bare & and a reference to a declared entity that stops at the end of input without a ;
        // both give InvalidGeneralEntityRef.
        assertFails("<r>a & b</r>", WellFormednessViolation.InvalidGeneralEntityRef::class, ValidationStrategy.NONE)
        assertFails("<!DOCTYPE r [<!ENTITY e 'x'>]><r>&e", WellFormednessViolation.InvalidGeneralEntityRef::class, ValidationStrategy.NONE)
    }

    @Test
    fun `source ranges are given only when asked for`() {
        val text = "<a>\n  <b c='1'/>\n</a>"
        val withRanges = parse(text, options = XmlParser.Options(provideSourceRanges = true)).document
        val b = withRanges.rootElement.content.partials.filterIsInstance<XmlElement>().single()
        // Lines and columns start at 1 and the end is exclusive. <b c='1'/> starts at column 3
        // after two spaces, and its final > is at column 12, so the range ends at 13.
        assertEquals(SourceRange(Ref, SourcePosition(2, 3), SourcePosition(2, 13)), b.sourceRange)
        // The attribute range covers c='1' only, columns 6 to 10, so it ends at 11.
        assertEquals(SourceRange(Ref, SourcePosition(2, 6), SourcePosition(2, 11)), b.attributes["c"]!!.sourceRange)
        // Without provideSourceRanges, nodes carry no range.
        assertNull(parse(text, ValidationStrategy.NONE).document.rootElement.sourceRange)

        val failed = parse("<a>\n<b></a>", ValidationStrategy.NONE)
        val mismatch = failed.reports.toReportList().single()
        assertEquals(SourcePosition(2, 1), mismatch.sourceRange.start)
    }
}
