/*
 * Builds a recursive-descent grammar for XML documents and DTDs out of kudzu parser combinators,
 * and maps each parse tree into the library's XML model: documents, elements, content,
 * declarations and attribute values. Each grammar production is a field of XmlSpec. Productions
 * that are recursive or used before their definition start as empty LazyParser instances in init
 * and are bound later with uses. Mapping functions receive an XmlParserContext, add validity
 * problems to its reports and raise well-formedness errors through failFatalIf. In markupdecl,
 * each declaration is wrapped in XmlMappedContextParser with a function that returns a context
 * copy whose symbol table includes that declaration, and element parsing later reads that table
 * for attribute defaults and content validation.
 */
package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.choice.Choice5Node
import com.copperleaf.kudzu.node.choice.Choice6Node
import com.copperleaf.kudzu.node.choice.Choice9Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.maybe.MaybeNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.sequence.Sequence5Node
import com.copperleaf.kudzu.node.sequence.Sequence6Node
import com.copperleaf.kudzu.node.sequence.Sequence7Node
import com.copperleaf.kudzu.node.sequence.Sequence8Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.CharNotInParser
import com.copperleaf.kudzu.parser.chars.DigitParser
import com.copperleaf.kudzu.parser.choice.Choice2Parser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice4Parser
import com.copperleaf.kudzu.parser.choice.Choice5Parser
import com.copperleaf.kudzu.parser.choice.Choice6Parser
import com.copperleaf.kudzu.parser.choice.Choice9Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.choice.PredictiveChoiceParser
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.UntilParser
import com.copperleaf.kudzu.parser.mapped.FlatMappedParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.maybe.MaybeParser
import com.copperleaf.kudzu.parser.predict.PredictionParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.sequence.Sequence5Parser
import com.copperleaf.kudzu.parser.sequence.Sequence6Parser
import com.copperleaf.kudzu.parser.sequence.Sequence7Parser
import com.copperleaf.kudzu.parser.sequence.Sequence8Parser
import com.copperleaf.kudzu.parser.sequence.SequenceParser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.inferCommonNode
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.dtd.XmlParameterEntityDecl
import org.zalvifen.lib.xml.dtd.validateAttributeValue
import org.zalvifen.lib.xml.parser.EntityKind
import org.zalvifen.lib.xml.parser.MaybeExpandEntityParser
import org.zalvifen.lib.xml.parser.SingleCharParser
import org.zalvifen.lib.xml.parser.XmlMappedContextParser
import org.zalvifen.lib.xml.parser.XmlParser
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.failFatalIf
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.Violation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation
import org.zalvifen.lib.xml.parser.xmlMapValue
import org.zalvifen.lib.xml.parser.xmlMapValueWithSourceRange

/**
 * Property initializers and the init block of this object run in textual order, so char, the
 * whitespace parsers and the name parsers exist before init builds anything on top of them.
 */
object XmlSpec {
    /**
     * Entry production, created at its declaration and bound near the end of init to prolog, one
     * root element and any trailing Misc.
     */
    internal val document: LazyParser<ValueNode<XmlDocument>> =
        LazyParser()

    /**
     * Accepts three single code points and three ranges. The gaps leave out 0xD800..0xDFFF and
     * 0xFFFE..0xFFFF, so comment, PI and CDATA bodies, which are built from char, cannot contain a
     * code point from those gaps.
     */
    internal val char: SingleCodePointParser =
        SingleCodePointParser({ cp: Int ->
            cp == 0x9 || cp == 0xA || cp == 0xD ||
                cp in 0x20..0xD7FF || cp in 0xE000..0xFFFD || cp in 0x10000..0x10FFFF
        })

    /**
     * Needs at least one whitespace character. It is used wherever the grammar writes S, for
     * example between "<!ENTITY" and the name.
     */
    internal val wsRequired: XmlWhitespaceParser =
        XmlWhitespaceParser(allowEmptyInput = false)

    /**
     * Also matches empty input, for the grammar's S?. Its isValidChar predicate also serves as the
     * whitespace test in charDataOf and in the TRIM handling of mixedContentOf.
     */
    internal val wsOptional: XmlWhitespaceParser =
        XmlWhitespaceParser(allowEmptyInput = true)

    /**
     * The first character of a Name, so "1a" is not a name while "a1" is, because digits appear
     * only in nameChar.
     */
    internal val nameStartChar: SingleCodePointParser =
        SingleCodePointParser({ cp: Int ->
            cp == ':'.code || cp in 'A'.code..'Z'.code || cp == '_'.code || cp in 'a'.code..'z'.code ||
                cp in 0xC0..0xD6 || cp in 0xD8..0xF6 || cp in 0xF8..0x2FF || cp in 0x370..0x37D ||
                cp in 0x37F..0x1FFF || cp in 0x200C..0x200D || cp in 0x2070..0x218F || cp in 0x2C00..0x2FEF ||
                cp in 0x3001..0xD7FF || cp in 0xF900..0xFDCF || cp in 0xFDF0..0xFFFD || cp in 0x10000..0xEFFFF
        })

    /**
     * Repeats every nameStartChar range and adds '-', '.', the ASCII digits, 0xB7 and two more
     * ranges, so every start character is also a valid following character.
     */
    internal val nameChar: SingleCodePointParser =
        SingleCodePointParser({ cp: Int ->
            cp == ':'.code || cp in 'A'.code..'Z'.code || cp == '_'.code || cp in 'a'.code..'z'.code ||
                cp in 0xC0..0xD6 || cp in 0xD8..0xF6 || cp in 0xF8..0x2FF || cp in 0x370..0x37D ||
                cp in 0x37F..0x1FFF || cp in 0x200C..0x200D || cp in 0x2070..0x218F || cp in 0x2C00..0x2FEF ||
                cp in 0x3001..0xD7FF || cp in 0xF900..0xFDCF || cp in 0xFDF0..0xFFFD || cp in 0x10000..0xEFFFF ||
                cp == '-'.code || cp == '.'.code || cp in '0'.code..'9'.code || cp == 0xB7 ||
                cp in 0x300..0x36F || cp in 0x203F..0x2040
        })

    /**
     * Yields the matched text of the whole sequence, so for example "xml:lang" maps to the string
     * "xml:lang".
     */
    internal val name: MappedParser<Sequence2Node<CodePointNode, ManyNode<CodePointNode>>, String>

    /**
     * One or more nameChar with no start-character rule, so an enumeration value such as "123" is
     * accepted here although it is not a Name.
     */
    val nmtoken: AtLeastParser<CodePointNode>

    /**
     * Tokens are separated by exactly one ' ' per repetition; the parser does not accept tabs,
     * newlines or runs of spaces between tokens.
     */
    internal val nmtokens: Parser<Sequence2Node<ManyNode<CodePointNode>, ManyNode<Sequence2Node<CharNode, ManyNode<CodePointNode>>>>>

    /**
     * Bound in init to a quote-delimited value in which parameter entities may expand and both
     * reference forms are accepted; XmlEntityValueMapper builds the final value.
     */
    internal val entityValue: LazyParser<ValueNode<XmlEntityValue>>

    /**
     * Bound in init like entityValue, but general entities expand and '<' is excluded from the
     * plain characters.
     */
    internal val attValue: LazyParser<ValueNode<XmlAttributeValue>>

    /**
     * Its value is only the text between the quotes, without the delimiters.
     */
    internal val systemLiteral: Parser<ValueNode<String>>

    internal val pubidChar: SingleCharParser

    /**
     * Like systemLiteral, its value excludes the quotes; the characters allowed inside are limited
     * to pubidChar.
     */
    internal val pubidLiteral: Parser<ValueNode<String>>

    /**
     * Runs of text in element content; it stops before "]]>" and before any character that the
     * wrapped parser does not accept, such as '<'.
     */
    internal val charData: UntilParser<CharNode>

    internal val comment: Parser<ValueNode<XmlComment>>

    internal val piTarget: MappedParser<ValueNode<String>, String>

    internal val pi: Parser<ValueNode<XmlProcessingInstruction>>

    internal val cdataSection: Parser<ValueNode<XmlCDATASection>>

    /**
     * Its value pairs the XML declaration metadata, or a default built from the options, with the
     * DOCTYPE declaration if one is present.
     */
    internal val prolog: LazyParser<ValueNode<Pair<XmlMeta, XmlDoctypeDecl?>>>

    internal val xmlDecl: LazyParser<ValueNode<XmlMeta>>

    internal val eq: Parser<Sequence3Node<TextNode, TextNode, TextNode>>

    internal val versionNum: Parser<Sequence3Node<ManyNode<CharNode>, TextNode, ManyNode<CharNode>>>

    /**
     * Yields a known XmlVersion; text that parses but matches no entry is reported as a fatal
     * UnrecognizedVersion.
     */
    internal val versionInfo: Parser<ValueNode<XmlVersion>>

    internal val misc: Parser<Choice3Node<ValueNode<XmlComment>, ValueNode<XmlProcessingInstruction>, TextNode>>

    internal val doctypedecl: LazyParser<ValueNode<XmlDoctypeDecl>>

    internal val declSep: XmlWhitespaceParser

    internal val intSubset: LazyParser<ValueNode<XmlDtd>>

    internal val markupdecl: LazyParser<ValueNode<Any>>

    internal val extSubset: LazyParser<ValueNode<XmlDtd>>

    internal val extSubsetDecl: LazyParser<ValueNode<XmlDtd>>

    /**
     * Maps the quoted keyword to true for "yes" and false for "no".
     */
    internal val sdDecl: MappedParser<Sequence4Node<TextNode, TextNode, Sequence3Node<TextNode, TextNode, TextNode>, Choice2Node<TextNode, TextNode>>, Boolean>

    internal val element: LazyParser<ValueNode<XmlElement>>

    internal val content: LazyParser<ValueNode<XmlContent>>

    internal val attribute: Parser<ValueNode<XmlAttribute>>

    internal val elementdecl: LazyParser<ValueNode<XmlElementDecl>>

    internal val contentspec: LazyParser<ValueNode<XmlContentSpec>>

    internal val children: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val childParticle: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val choiceOrSeq: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val mixed: LazyParser<ValueNode<XmlContentSpec.MIXED_CONTENT>>

    internal val attlistDecl: LazyParser<ValueNode<List<XmlAttributeDecl>>>

    /**
     * Each attribute definition becomes an (attribute name, type, presence) triple; attlistDecl
     * adds the element name.
     */
    internal val attDef: LazyParser<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>

    internal val attType: LazyParser<ValueNode<XmlAttributeDecl.Type>>

    internal val enumeratedType: LazyParser<ValueNode<XmlAttributeDecl.Type>>

    internal val notationType: LazyParser<ValueNode<XmlAttributeDecl.Type.NOTATION>>

    internal val enumeration: LazyParser<ValueNode<XmlAttributeDecl.Type.ENUMERATION>>

    internal val defaultDecl: LazyParser<ValueNode<XmlAttributeDecl.Presence>>

    /**
     * Its value is the replacement text for the referenced code point, as given by
     * XmlCharRef.replacementTextOf.
     */
    internal val charRef: Parser<ValueNode<String>>

    internal val externalID: Parser<ValueNode<XmlIdentifier.External>>

    /**
     * The value is the notation name after NDATA; its presence decides whether a general entity is
     * unparsed.
     */
    internal val generalEntityNotationRef: Parser<ValueNode<String>>

    internal val entityDecl: Parser<ValueNode<XmlEntityDecl>>

    internal val textDecl: LazyParser<ValueNode<XmlMeta>>

    internal val encName: MappedParser<Sequence2Node<CharNode, ManyNode<CharNode>>, String>

    internal val encodingDecl: Parser<ValueNode<XmlEncoding>>

    /**
     * Unlike externalID, "PUBLIC" followed by a public literal with no system literal is accepted
     * here and yields XmlIdentifier.Public, as a notation declaration allows.
     */
    internal val systemOrPublicIdentifier: Parser<ValueNode<XmlIdentifier>>

    internal val notationDecl: Parser<ValueNode<XmlNotationDecl>>

    /**
     * The order of assignments here matters. A parser that is built eagerly may only capture
     * fields that were already assigned, which is why the lazy placeholders are created first and
     * bound with uses further down.
     */
    init {
        // region Names

        //    [5] Name ::= NameStartChar (NameChar)*
        name = SequenceParser(nameStartChar, ManyParser(nameChar)).map { node -> node.text }

        //    [7] Nmtoken ::= (NameChar)+
        nmtoken = AtLeastParser(nameChar, 1)

        //    [8] Nmtokens ::= Nmtoken (#x20 Nmtoken)*
        nmtokens = Sequence2Parser(nmtoken, ManyParser(Sequence2Parser(CharInParser(' '), nmtoken)))

        // Every production that is recursive or referenced before its definition gets an empty
        // LazyParser here. The compiler rejects reading a val in init before it is assigned, and
        // entityDecl, attribute and similar parsers capture these objects long before uses gives
        // them a body.
        entityValue = LazyParser()
        attValue = LazyParser()
        prolog = LazyParser()
        xmlDecl = LazyParser()
        doctypedecl = LazyParser()
        intSubset = LazyParser()
        markupdecl = LazyParser()
        extSubset = LazyParser()
        extSubsetDecl = LazyParser()
        element = LazyParser()
        content = LazyParser()
        elementdecl = LazyParser()
        contentspec = LazyParser()
        children = LazyParser()
        childParticle = LazyParser()
        choiceOrSeq = LazyParser()
        mixed = LazyParser()
        attlistDecl = LazyParser()
        attDef = LazyParser()
        attType = LazyParser()
        enumeratedType = LazyParser()
        notationType = LazyParser()
        enumeration = LazyParser()
        defaultDecl = LazyParser()
        textDecl = LazyParser()

        //    [25] Eq ::= S? '=' S?
        eq = Sequence3Parser(wsOptional, LiteralTokenParser("="), wsOptional)

        //    [26] VersionNum ::= '1.' [0-9]+
        versionNum = Sequence3Parser(AtLeastParser(DigitParser(), 1), LiteralTokenParser("."), AtLeastParser(DigitParser(), 1))

        //    [14] CharData ::= [^<&]* - ([^<&]* ']]>' [^<&]*)
        charData = UntilParser(
            MaybeExpandEntityParser(EntityKind.GENERAL, CharNotInParser('<', '&')),
            LiteralTokenParser("]]>"),
        )

        //    [28a] DeclSep ::= PEReference | S
        declSep = wsRequired

        // endregion

        // region Literals

        //    [11] SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
        systemLiteral = run {
            // The opening quote decides the branch, and each branch excludes only its own quote
            // character, so 'say "hi"' and "it's" are both valid literals.
            PredictiveChoiceParser(
                SequenceParser(CharInParser('"'), ManyParser(CharNotInParser('"')), CharInParser('"')),
                SequenceParser(CharInParser('\''), ManyParser(CharNotInParser('\'')), CharInParser('\'')),
            ).map { node ->
                val (_, _, manyNode) = node.inferCommonNode()
                // Destructuring skips the node context and the opening quote, so manyNode is the
                // inner text; for example "a.dtd" in double quotes maps to a.dtd.
                manyNode.text
            }
        }

        //    [13] PubidChar ::= #x20 | #xD | #xA | [a-zA-Z0-9] | [-'()+,./:=?;!*#@$_%]
        pubidChar = SingleCharParser {
            // The `in` on a string tests membership among its characters. The dollar sign is
            // escaped only so that Kotlin does not read it as a template, and the apostrophe is a
            // member.
            it in 'a'..'z' ||
                    it in 'A'..'Z' ||
                    it in '0'..'9' ||
                    it in " \r\n-'()+,./:=?;!*#@\$_%"
        }

        //    [12] PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
        pubidLiteral = run {
            // In the double-quoted branch ManyParser(pubidChar) stops at the closing '"' by
            // itself, because '"' is not in pubidChar.
            PredictiveChoiceParser(
                SequenceParser(CharInParser('"'), ManyParser(pubidChar), CharInParser('"')),
                // PubidChar includes the apostrophe, so stop at the closing quote
                SequenceParser(CharInParser('\''), UntilParser(pubidChar, SingleCharParser { it == '\'' }), CharInParser('\'')),
            ).map { node ->
                val (_, _, manyNode) = node.inferCommonNode()
                // Same extraction as systemLiteral: the middle node's text, without the quotes.
                manyNode.text
            }
        }

        // endregion

        // region Comments

        //    [15] Comment ::= '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'
        comment = run {
            // Matches a single '-' code point; two in sequence mark where the comment body must
            // end.
            val hyphen = SingleCodePointParser { it == '-'.code }
            // The body is every char up to the first "--", and the closing literal then needs
            // "-->" at exactly that point. "<!-- a -- b -->" therefore fails, because after " a "
            // the input is "-- b" and not "-->".
            SequenceParser(
                LiteralTokenParser("<!--"),
                UntilParser(char, SequenceParser(hyphen, hyphen)),
                LiteralTokenParser("-->"),
            ).xmlMapValueWithSourceRange { node, sourceRange ->
                val (_, _, commentTextNode) = node
                // The text between the delimiters is kept verbatim, including leading and trailing
                // spaces, and the source range covers the whole comment.
                XmlComment(commentTextNode.text, sourceRange)
            }
        }

        // endregion

        // region Processing Instructions

        //    [17] PITarget ::= Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
        piTarget = name.map { node ->
            val name = node.value
            // Because the name is lowercased before the comparison, "xml", "XML" and "Xml" all
            // make require throw IllegalArgumentException, while "xml-stylesheet" passes because
            // the whole name differs.
            require(name.lowercase() != "xml")
            // Otherwise the name is returned as written, with its case intact.
            name
        }

        //    [16] PI ::= '<?' PITarget (S (Char* - (Char* '?>' Char*)))? '?>'
        pi = run {
            // wsRequired sits inside the optional part, so "<?t?>" has no instructions, while "<?t
            // data?>" needs at least one space after the target.
            SequenceParser(
                LiteralTokenParser("<?"),
                piTarget,
                MaybeParser(SequenceParser(wsRequired, UntilParser(char, LiteralTokenParser("?>")))),
                LiteralTokenParser("?>"),
            ).xmlMapValue { node ->
                val (_, _, targetNode, maybeInstructionsNode) = node
                // targetNode is a ValueNode holding the name that piTarget returned.
                val target = targetNode.value
                // instructions stays null when the target is followed directly by "?>". The
                // destructuring below skips the context and the whitespace node to reach the text
                // that ran until "?>".
                val instructions = maybeInstructionsNode.node?.let { instructionsSequence ->
                    val (_, _, instructionsNode) = instructionsSequence
                    // Leading whitespace was consumed by wsRequired and trim removes the trailing
                    // part, so "<?t  a b  ?>" gives "a b".
                    instructionsNode.text.trim()
                }
                XmlProcessingInstruction(target, instructions)
            }
        }

        // endregion

        // region CDATA Sections

        //    [18] CDSect ::= CDStart CData CDEnd
        //    [19] CDStart ::= '<![CDATA['
        //    [20] CData ::= (Char* - (Char* ']]>' Char*))
        //    [21] CDEnd ::= ']]>'
        cdataSection = run {
            // The body is raw chars up to the first "]]>", so markup is not parsed inside;
            // "<![CDATA[<a>]]>" yields the data "<a>".
            SequenceParser(
                LiteralTokenParser("<![CDATA["),
                UntilParser(char, LiteralTokenParser("]]>")),
                LiteralTokenParser("]]>"),
            ).map { node ->
                val (_, _, dataNode) = node
                // Only the data text is kept; no source range is recorded for CDATA sections.
                XmlCDATASection(dataNode.text)
            }
        }

        // endregion

        // region Prolog

        //    [24] VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"')
        versionInfo =
            SequenceParser(wsRequired, LiteralTokenParser("version"), eq, QuoteWrappedByParser(versionNum)).xmlMapValue { node ->
                val (_, _, _, _, versionNumNode) = node
                // versionNum guarantees digits, one dot and digits, so splitting "1.0" gives
                // exactly two numbers, [1, 0], and list[1] always exists.
                val list = versionNumNode.text.split(".").map { it.toInt() }
                val major = list[0]
                val minor = list[1]
                // The pair must match an entry exactly. "1.9" is syntactically valid, but version
                // stays null unless some XmlVersion has major 1 and minor 9.
                val version = XmlVersion.entries.find { it.major == major && it.minor == minor }
                // The violation carries the version text as written, for example "1.9", and the
                // range failFatalIf passes in.
                failFatalIf(version == null) { sourceRange ->
                    WellFormednessViolation.UnrecognizedVersion(versionNumNode.text, sourceRange)
                }
                // version can be null here only if failFatalIf was given true on the line above.
                version
            }

        //    [32] SDDecl ::= S 'standalone' Eq (("'" ('yes' | 'no') "'") | ('"' ('yes' | 'no') '"'))
        sdDecl = SequenceParser(
            wsRequired,
            LiteralTokenParser("standalone"),
            eq,
            QuoteWrappedByParser(PredictiveChoiceParser(LiteralTokenParser("yes"), LiteralTokenParser("no"))),
        ).map { node ->
            val (_, _, _, _, yesOrNoNode) = node
            // QuoteWrappedByParser hands over only the inner node, so the quote style does not
            // affect the result.
            yesOrNoNode.text == "yes"
        }

        // endregion

        // region Attributes

        //    [41] Attribute ::= Name Eq AttValue
        attribute = run {
            // eq allows whitespace on both sides of '=', so name = "v" parses like name="v". The
            // source range spans from the name to the closing quote.
            SequenceParser(name, eq, attValue).xmlMapValueWithSourceRange { node, sourceRange ->
                val (_, nameNode, _, valueNode) = node
                val name = nameNode.value
                val value = valueNode.value
                // The attribute keeps the value that attValue produced, after its references have
                // been handled.
                XmlAttribute(name, value, sourceRange)
            }
        }

        // endregion

        // region References

        //    [66] CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
        charRef = run {
            // Both letter cases are accepted, so "&#xAb;" and "&#xaB;" are equal.
            val hexDigit = CharInParser(*"0123456789abcdefABCDEF".toCharArray())
            // The "&#x" form comes first because "&#" is a prefix of it. For example, "&#x41;" gives
            // 0x41 = 65, and "&#65;" also gives 65.
            PredictiveChoiceParser(
                SequenceParser(LiteralTokenParser("&#x"), AtLeastParser(hexDigit, 1), LiteralTokenParser(";"))
                    .map { node ->
                        val (_, _, codePointNode) = node
                        // The parser has already checked every digit, so toInt(16) sees only
                        // hexadecimal digits; a digit run too long for an Int makes it throw
                        // NumberFormatException.
                        XmlCharRef.replacementTextOf(codePointNode.text.toInt(16))
                    },
                SequenceParser(LiteralTokenParser("&#"), AtLeastParser(DigitParser(), 1), LiteralTokenParser(";"))
                    .map { node ->
                        val (_, _, codePointNode) = node
                        // The same conversion in base 10; "&#65;" passes 65 to replacementTextOf.
                        XmlCharRef.replacementTextOf(codePointNode.text.toInt(10))
                    },
            ).map { node -> node.inferCommonValue() }
        }

        // endregion

        // region Entity Declarations

        //    [75] ExternalID ::= 'SYSTEM' S SystemLiteral | 'PUBLIC' S PubidLiteral S SystemLiteral
        externalID = run {
            // The branch is chosen by the leading keyword, SYSTEM or PUBLIC. Unlike
            // systemOrPublicIdentifier, both branches require a system literal.
            PredictiveChoiceParser(
                SequenceParser(LiteralTokenParser("SYSTEM"), wsRequired, systemLiteral).map { node ->
                    val (_, _, _, systemIdentifierNode) = node
                    // The destructuring skips the context, the keyword and the whitespace to reach
                    // the literal.
                    XmlIdentifier.External(systemIdentifierNode.value)
                },
                SequenceParser(LiteralTokenParser("PUBLIC"), wsRequired, pubidLiteral, wsRequired, systemLiteral).map { node ->
                    val (_, _, _, publicIdentifierNode, _, systemLiteralNode) = node
                    // The system literal is passed first and the public identifier second,
                    // matching the two-argument External used in systemOrPublicValue.
                    XmlIdentifier.External(systemLiteralNode.value, publicIdentifierNode.value)
                },
            ).map { it.inferCommonValue() }
        }

        //    [76] NDataDecl ::= S 'NDATA' S Name
        generalEntityNotationRef = run {
            // Both spaces are required, so "NDATA" must be separated from the system literal
            // before it and from the notation name after it.
            SequenceParser(wsRequired, LiteralTokenParser("NDATA"), wsRequired, name).map { node ->
                val (_, _, _, _, nameNode) = node
                nameNode.value
            }
        }

        //    [70] EntityDecl ::= GEDecl | PEDecl
        //    [71] GEDecl ::= '<!ENTITY' S Name S EntityDef S? '>'
        //    [72] PEDecl ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
        //    [73] EntityDef ::= EntityValue | (ExternalID NDataDecl?)
        //    [74] PEDef ::= EntityValue | ExternalID
        entityDecl = run {
            // Handles "name S (ExternalID NDataDecl? | EntityValue) S? '>'", which is the part
            // after "<!ENTITY S" when no '%' follows.
            val generalEntityDecl = run {
                // The external branch comes first in the choice, so SYSTEM or PUBLIC is tried
                // before a quoted entity value.
                SequenceParser(
                    name,
                    wsRequired,
                    PredictiveChoiceParser(
                        SequenceParser(externalID, MaybeParser(PredictionParser(generalEntityNotationRef))),
                        entityValue,
                    ),
                    MaybeParser(wsRequired),
                    LiteralTokenParser(">"),
                ).xmlMapValue { node ->
                    val (_, nameNode, _, internalOrExternalNode) = node
                    // The name is what name produced; for a general entity it is stored without
                    // any delimiter.
                    val name = nameNode.value
                    // An external identifier with a notation gives ExternalUnparsed. For example,
                    // an entity "logo" with SYSTEM "logo.png" NDATA png becomes
                    // ExternalUnparsed("logo", External("logo.png"), "png"). Without NDATA it
                    // becomes External, and a quoted value makes it Internal.
                    val decl: XmlGeneralEntityDecl = when (internalOrExternalNode) {
                        is Choice2Node.Option1 -> {
                            // Destructuring skips the context of the inner (ExternalID, NDATA?)
                            // sequence.
                            val (_, externalIdNode, maybeNotationRefNode) = internalOrExternalNode.node
                            val externalId = externalIdNode.value
                            // null when the optional NDATA part did not match, which selects the
                            // parsed External form.
                            val notationRef = maybeNotationRefNode.node?.value
                            if (notationRef == null) {
                                XmlGeneralEntityDecl.External(name, externalId)
                            } else {
                                XmlGeneralEntityDecl.ExternalUnparsed(name, externalId, notationRef)
                            }
                        }

                        is Choice2Node.Option2 -> {
                            // The already mapped XmlEntityValue, with parameter entities handled
                            // by entityValue.
                            val value = internalOrExternalNode.node.value
                            XmlGeneralEntityDecl.Internal(name, value)
                        }
                    }
                    decl
                }
            }

            // Handles "'%' S name S (ExternalID | EntityValue) S? '>'". There is no NDATA here, so
            // parameter entities are never unparsed; for example "% p "x"" yields Internal("p",
            // value of x).
            val parameterEntityDecl = run {
                SequenceParser(
                    LiteralTokenParser("%"),
                    wsRequired,
                    name,
                    wsRequired,
                    PredictiveChoiceParser(externalID, entityValue),
                    MaybeParser(wsRequired),
                    LiteralTokenParser(">"),
                ).xmlMapValue { node ->
                    val (_, _, _, nameNode, _, internalOrExternalNode) = node
                    // The declared name follows the '%' and whitespace nodes; the destructuring
                    // skips the context, '%' and S.
                    val name = nameNode.value
                    // The first option is an external identifier, the second a quoted value.
                    val decl: XmlParameterEntityDecl = when (internalOrExternalNode) {
                        is Choice2Node.Option1 -> {
                            val externalId = internalOrExternalNode.node.value
                            XmlParameterEntityDecl.External(name, externalId)
                        }

                        is Choice2Node.Option2 -> {
                            val value = internalOrExternalNode.node.value
                            XmlParameterEntityDecl.Internal(name, value)
                        }
                    }
                    decl
                }
            }

            // Both alternatives share the "<!ENTITY" S prefix. The choice after it decides between
            // them: a leading '%' selects parameterEntityDecl, otherwise generalEntityDecl
            // applies.
            SequenceParser(
                LiteralTokenParser("<!ENTITY"),
                wsRequired,
                PredictiveChoiceParser(generalEntityDecl, parameterEntityDecl).map { it.inferCommonValue() },
            ).map { node ->
                val (_, _, _, entityDeclNode) = node
                // Destructuring skips the context, "<!ENTITY" and S, so this is the general or
                // parameter declaration chosen above.
                entityDeclNode.value
            }
        }

        // endregion

        // region Encoding Declaration

        //    [81] EncName ::= [A-Za-z] ([A-Za-z0-9._] | '-')*
        encName = run {
            // The first character must be an ASCII letter, so "UTF-8" is accepted and "8bit" is
            // not.
            val encNameStartChar = SingleCharParser { it in 'A'..'Z' || it in 'a'..'z' }
            // Later characters reuse the start predicate and add digits, '.', '_' and '-'.
            val encNameChar = SingleCharParser {
                encNameStartChar.isValidChar(it) ||
                        it in '0'..'9' ||
                        it == '.' ||
                        it == '_' ||
                        it == '-'
            }
            // The mapped value is the full matched text, exactly as written.
            SequenceParser(encNameStartChar, ManyParser(encNameChar)).map { node -> node.text }
        }

        // endregion

        // region Text, encoding and notation declarations

        //    [80] EncodingDecl ::= S 'encoding' Eq ('"' EncName '"' | "'" EncName "'" )
        encodingDecl = Sequence4Parser(wsRequired, LiteralTokenParser("encoding"), eq, QuoteWrappedByParser(encName))
            .xmlMapValue { encodingDeclValue(this, it)!! }

        //    [77] TextDecl ::= '<?xml' VersionInfo? EncodingDecl S? '?>'
        textDecl.uses(
            Sequence5Parser(
                LiteralTokenParser("<?xml"),
                MaybeParser(PredictionParser(versionInfo)),
                encodingDecl,
                wsOptional,
                LiteralTokenParser("?>"),
            ).xmlMapValueWithSourceRange { node, sourceRange -> xmlMeta(this, node, sourceRange) }
        )

        //    [75] ExternalID ::= 'SYSTEM' S SystemLiteral | 'PUBLIC' S PubidLiteral S SystemLiteral
        //    [83] PublicID ::= 'PUBLIC' S PubidLiteral
        systemOrPublicIdentifier = Choice2Parser(
            Sequence3Parser(LiteralTokenParser("SYSTEM"), wsRequired, systemLiteral).map { systemIdentifierExternal(this, it) },
            Sequence4Parser(
                LiteralTokenParser("PUBLIC"),
                wsRequired,
                pubidLiteral,
                MaybeParser(PredictionParser(Sequence2Parser(wsRequired, systemLiteral)).map { systemLiteralValue(this, it) }),
            ).map { systemOrPublicValue(this, it) },
            ChoiceStrategy.Predictive,
        ).map { inferIdentifier(this, it) }

        //    [82] NotationDecl ::= '<!NOTATION' S Name S (ExternalID | PublicID) S? '>'
        notationDecl = Sequence7Parser(
            LiteralTokenParser("<!NOTATION"),
            wsRequired,
            name,
            wsRequired,
            systemOrPublicIdentifier,
            wsOptional,
            LiteralTokenParser(">"),
        ).xmlMapValue { notationDeclNode(this, it) }

        //    [27] Misc ::= Comment | PI | S
        misc = Choice3Parser(comment, pi, wsRequired, ChoiceStrategy.Predictive)

        // endregion

        // region Quoted values

        //    [9] EntityValue ::= '"' ([^%&"] | PEReference | Reference)* '"' | "'" ([^%&'] | PEReference | Reference)* "'"
        entityValue.uses(
            Choice2Parser(
                stringWrappedByQuotesParser(EntityKind.PARAMETER, ::entityValueChars, '"'),
                stringWrappedByQuotesParser(EntityKind.PARAMETER, ::entityValueChars, '\''),
                ChoiceStrategy.Predictive,
            ).map { choiceValue(this, it) }.map(XmlEntityValueMapper)
        )

        //    [10] AttValue ::= '"' ([^<&"] | Reference)* '"' | "'" ([^<&'] | Reference)* "'"
        attValue.uses(
            Choice2Parser(
                stringWrappedByQuotesParser(EntityKind.GENERAL, ::attributeValueChars, '"'),
                stringWrappedByQuotesParser(EntityKind.GENERAL, ::attributeValueChars, '\''),
                ChoiceStrategy.Predictive,
            ).map { choiceValue(this, it) }.map(XmlAttributeValueMapper)
        )

        // endregion

        // region Document and prolog

        //    [1] document ::= prolog element Misc*
        document.uses(
            Sequence3Parser(prolog, element, ManyParser(misc)).xmlMapValue { documentNode(this, it) }
        )

        //    [22] prolog ::= XMLDecl? Misc* (doctypedecl Misc*)?
        prolog.uses(
            Sequence3Parser(
                MaybeParser(xmlDecl),
                ManyParser(misc),
                MaybeParser(Sequence2Parser(doctypedecl, ManyParser(misc)).map { doctypeDeclNode(this, it) }),
            ).map { prologPair(this, it) }
        )

        //    [23] XMLDecl ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
        xmlDecl.uses(
            Sequence6Parser(
                LiteralTokenParser("<?xml"),
                versionInfo,
                MaybeParser(PredictionParser(encodingDecl)),
                MaybeParser(PredictionParser(sdDecl)),
                wsOptional,
                LiteralTokenParser("?>"),
            ).xmlMapValueWithSourceRange { node, sourceRange -> xmlMetaFromPrologNode(this, node, sourceRange) }
        )

        //    [28] doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' intSubset ']' S?)? '>'
        doctypedecl.uses(
            Sequence7Parser(
                LiteralTokenParser("<!DOCTYPE"),
                wsRequired,
                name,
                MaybeParser(PredictionParser(Sequence2Parser(wsRequired, externalID))),
                wsOptional,
                MaybeParser(Sequence3Parser(LiteralTokenParser("["), intSubset, Sequence2Parser(LiteralTokenParser("]"), wsOptional))),
                LiteralTokenParser(">"),
            ).map { doctypeDeclFromNode(this, it) }
        )

        // Both subsets are runs of declarations and separators, in which parameter entities expand.
        val subsetDeclarations = ManyParser(
            MaybeExpandEntityParser(EntityKind.PARAMETER, Choice2Parser(markupdecl, declSep, ChoiceStrategy.Predictive))
        )

        //    [28b] intSubset ::= (markupdecl | DeclSep)*
        intSubset.uses(subsetDeclarations.xmlMapValue { emptyDtdForMany(this, it) })

        //    [29] markupdecl ::= elementdecl | AttlistDecl | EntityDecl | NotationDecl | PI | Comment
        markupdecl.uses(
            Choice6Parser(
                XmlMappedContextParser(elementdecl) { ctx, node -> elementContext(ctx, node) },
                XmlMappedContextParser(attlistDecl) { ctx, node -> attributesContext(ctx, node) },
                XmlMappedContextParser(entityDecl) { ctx, node -> entityContext(ctx, node) },
                XmlMappedContextParser(notationDecl) { ctx, node -> notationContext(ctx, node) },
                XmlMappedContextParser(pi) { ctx, node -> processingInstructionContext(ctx, node) },
                XmlMappedContextParser(comment) { ctx, node -> commentContext(ctx, node) },
                ChoiceStrategy.Predictive,
            ).map { choiceValue(this, it) as Any }
        )

        //    [30] extSubset ::= TextDecl? extSubsetDecl
        extSubset.uses(
            Sequence2Parser(MaybeParser(textDecl), extSubsetDecl).map { dtdFromSequence(this, it) }
        )

        //    [31] extSubsetDecl ::= ( markupdecl | conditionalSect | DeclSep)*
        extSubsetDecl.uses(subsetDeclarations.xmlMapValue { emptyDtdForManyAlt(this, it) })

        // endregion

        // region Elements

        //    [42] ETag ::= '</' Name S? '>'
        val endTag = Sequence4Parser(LiteralTokenParser("</"), name, wsOptional, LiteralTokenParser(">"))
            .map { nameOf(this, it) }

        //    [39] element ::= EmptyElemTag | STag content ETag
        //    [40] STag ::= '<' Name (S Attribute)* S? '>'
        //    [44] EmptyElemTag ::= '<' Name (S Attribute)* S? '/>'
        element.uses(
            Sequence5Parser(
                LiteralTokenParser("<"),
                name,
                ManyParser(PredictionParser(Sequence2Parser(wsRequired, attribute))),
                wsOptional,
                Choice2Parser(
                    LiteralTokenParser("/>").map { emptyContentPair(this, it) },
                    Sequence3Parser(LiteralTokenParser(">"), content, endTag).map { contentAndEndTagPair(this, it) },
                    ChoiceStrategy.Predictive,
                ),
            ).xmlMapValueWithSourceRange { node, sourceRange -> elementOf(this, node, sourceRange) }
        )

        //    [43] content ::= CharData? ((element | Reference | CDSect | PI | Comment) CharData?)*
        content.uses(
            Sequence2Parser(
                MaybeParser(charData),
                UntilParser(
                    MaybeExpandEntityParser(
                        EntityKind.GENERAL,
                        Sequence2Parser(
                            Choice5Parser(
                                cdataSection,
                                comment,
                                pi,
                                element,
                                charRef.map { charDataNodeOf(this, it) },
                                ChoiceStrategy.Predictive,
                            ),
                            MaybeParser(charData),
                        ),
                    ),
                    LiteralTokenParser("</"),
                ),
            ).xmlMapValue { mixedContentOf(this, it) }
        )

        // endregion

        // region Element declarations

        //    [45] elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
        elementdecl.uses(
            Sequence7Parser(
                LiteralTokenParser("<!ELEMENT"),
                wsRequired,
                MaybeExpandEntityParser(EntityKind.PARAMETER, name),
                wsRequired,
                MaybeExpandEntityParser(EntityKind.PARAMETER, contentspec),
                wsOptional,
                LiteralTokenParser(">"),
            ).xmlMapValue { elementDeclOf(this, it) }
        )

        //    [46] contentspec ::= 'EMPTY' | 'ANY' | Mixed | children
        contentspec.uses(
            Choice4Parser(
                LiteralTokenParser("EMPTY").map { emptySpec(this, it) },
                LiteralTokenParser("ANY").map { anySpec(this, it) },
                mixed,
                children,
                ChoiceStrategy.Predictive,
            ).xmlMapValue { checkedContentSpec(this, it) }
        )

        // Shared by children and childParticle. It reads an optional '?', '*' or '+' and turns it
        // into an XmlContentSpec.Quantifier.
        val quantifier = MaybeParser(CharInParser('?', '*', '+')).map { quantifierOf(this, it) }

        //    [47] children ::= (choice | seq) ('?' | '*' | '+')?
        children.uses(
            Sequence2Parser(choiceOrSeq, quantifier).map { groupWithQuantifier(this, it) }
        )

        //    [48] cp ::= (Name | choice | seq) ('?' | '*' | '+')?
        childParticle.uses(
            Sequence2Parser(Choice2Parser(name, choiceOrSeq, ChoiceStrategy.Predictive), quantifier)
                .map { particleWithQuantifier(this, it) }
        )

        //    [49] choice ::= '(' S? cp ( S? '|' S? cp )+ S? ')'
        //    [50] seq ::= '(' S? cp ( S? ',' S? cp )* S? ')'
        choiceOrSeq.uses(
            Sequence5Parser(
                LiteralTokenParser("("),
                wsOptional,
                MaybeExpandEntityParser(EntityKind.PARAMETER, childParticle),
                wsOptional,
                Choice3Parser(LiteralTokenParser(")"), tailParser("|"), tailParser(","), ChoiceStrategy.Predictive),
            ).map { sequenceOrChoiceParticles(this, it) }
        )

        //    [51] Mixed ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*' | '(' S? '#PCDATA' S? ')'
        mixed.uses(
            Sequence4Parser(
                PredictionParser(
                    Sequence3Parser(
                        LiteralTokenParser("("),
                        wsOptional,
                        MaybeExpandEntityParser(EntityKind.PARAMETER, LiteralTokenParser("#")),
                    )
                ),
                LiteralTokenParser("PCDATA"),
                wsOptional,
                Choice2Parser(
                    Sequence2Parser(LiteralTokenParser(")"), MaybeParser(LiteralTokenParser("*"))),
                    Sequence2Parser(
                        AtLeastParser(
                            Sequence4Parser(
                                LiteralTokenParser("|"),
                                wsOptional,
                                MaybeExpandEntityParser(EntityKind.PARAMETER, name),
                                wsOptional,
                            ),
                            1,
                        ),
                        LiteralTokenParser(")*"),
                    ),
                    ChoiceStrategy.Predictive,
                ).xmlMapValue { mixedContent(this, it) },
            ).map { mixedContentFromSequence(this, it) }
        )

        // endregion

        // region Attribute-list declarations

        //    [52] AttlistDecl ::= '<!ATTLIST' S Name AttDef* S? '>'
        attlistDecl.uses(
            Sequence6Parser(
                LiteralTokenParser("<!ATTLIST"),
                wsRequired,
                MaybeExpandEntityParser(EntityKind.PARAMETER, name),
                ManyParser(attDef),
                wsOptional,
                LiteralTokenParser(">"),
            ).xmlMapValue { attDeclList(this, it) }
        )

        //    [53] AttDef ::= S Name S AttType S DefaultDecl
        attDef.uses(
            Sequence5Parser(
                PredictionParser(Sequence2Parser(wsRequired, MaybeExpandEntityParser(EntityKind.PARAMETER, name))),
                wsRequired,
                MaybeExpandEntityParser(EntityKind.PARAMETER, attType),
                wsRequired,
                MaybeExpandEntityParser(EntityKind.PARAMETER, defaultDecl),
            ).map { attTriple(this, it) }
        )

        //    [54] AttType ::= StringType | TokenizedType | EnumeratedType
        //    [55] StringType ::= 'CDATA'
        //    [56] TokenizedType ::= 'ID' | 'IDREF' | 'IDREFS' | 'ENTITY' | 'ENTITIES' | 'NMTOKEN' | 'NMTOKENS'
        attType.uses(
            Choice9Parser(
                LiteralTokenParser("CDATA").map { cdataType(this, it) },
                LiteralTokenParser("IDREFS").map { idrefsType(this, it) },
                LiteralTokenParser("IDREF").map { idrefType(this, it) },
                LiteralTokenParser("ID").map { idType(this, it) },
                LiteralTokenParser("ENTITIES").map { entitiesType(this, it) },
                LiteralTokenParser("ENTITY").map { entityType(this, it) },
                LiteralTokenParser("NMTOKENS").map { nmtokensType(this, it) },
                LiteralTokenParser("NMTOKEN").map { nmtokenType(this, it) },
                enumeratedType,
                ChoiceStrategy.Predictive,
            ).map { typeFromChoice9(this, it) }
        )

        //    [57] EnumeratedType ::= NotationType | Enumeration
        enumeratedType.uses(
            Choice2Parser(notationType, enumeration, ChoiceStrategy.Predictive).map { typeFromChoice2(this, it) }
        )

        //    [58] NotationType ::= 'NOTATION' S '(' S? Name (S? '|' S? Name)* S? ')'
        notationType.uses(
            Sequence8Parser(
                LiteralTokenParser("NOTATION"),
                wsRequired,
                LiteralTokenParser("("),
                wsOptional,
                MaybeExpandEntityParser(EntityKind.PARAMETER, name),
                wsOptional,
                ManyParser(
                    Sequence4Parser(
                        LiteralTokenParser("|"),
                        wsOptional,
                        MaybeExpandEntityParser(EntityKind.PARAMETER, name),
                        wsOptional,
                    )
                ),
                LiteralTokenParser(")"),
            ).map { notationType(this, it) }
        )

        //    [59] Enumeration ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
        enumeration.uses(
            Sequence6Parser(
                LiteralTokenParser("("),
                wsOptional,
                MaybeExpandEntityParser(EntityKind.PARAMETER, nmtoken),
                wsOptional,
                ManyParser(
                    Sequence4Parser(
                        LiteralTokenParser("|"),
                        wsOptional,
                        MaybeExpandEntityParser(EntityKind.PARAMETER, nmtoken),
                        wsOptional,
                    )
                ),
                LiteralTokenParser(")"),
            ).map { enumerationType(this, it) }
        )

        //    [60] DefaultDecl ::= '#REQUIRED' | '#IMPLIED' | (('#FIXED' S)? AttValue)
        defaultDecl.uses(
            Choice2Parser(
                Sequence2Parser(
                    LiteralTokenParser("#"),
                    Choice3Parser(
                        LiteralTokenParser("REQUIRED").map { requiredPresence(this, it) },
                        Sequence3Parser(LiteralTokenParser("FIXED"), wsRequired, attValue).map { fixedPresence(this, it) },
                        LiteralTokenParser("IMPLIED").map { optionalPresence(this, it) },
                        ChoiceStrategy.Predictive,
                    ),
                ).map { presenceFromSequence(this, it) },
                attValue.map { optionalPresenceWithValue(this, it) },
                ChoiceStrategy.Predictive,
            ).map { presenceFromChoice2(this, it) }
        )

        // endregion

    }

    /**
     * Parses a value enclosed in [quote] characters, where entity references of
     * [kindToExpand] may be expanded.
     */
    private fun stringWrappedByQuotesParser(
        kindToExpand: EntityKind,
        charParser: (Char) -> Parser<ValueNode<String>>,
        quote: Char
    ) = Sequence3Parser(
        CharInParser(quote),
        ManyParser(
            MaybeExpandEntityParser(
                kindToExpand = kindToExpand,
                parser = Choice3Parser(
                    charParser(quote),
                    charRef,
                    Sequence3Parser(
                        CharInParser(EntityKind.GENERAL.startDelimiter),
                        name,
                        CharInParser(EntityKind.GENERAL.endDelimiter)
                    ).map {
                        "${EntityKind.GENERAL.startDelimiter}${it.node2.value}${EntityKind.GENERAL.endDelimiter}"
                    },
                    ChoiceStrategy.Predictive
                )
            )
        ),
        CharInParser(quote)
    ).map { node ->
        node.node2.nodeList.joinToString("") { (it.node as ValueNode<*>).value.toString() }
    }


    /**
     * Wraps raw text as a CharData partial and records whether it consists only of whitespace.
     */
    private fun charDataOf(
        text: String
    ): XmlContent.CharData {
        // all() is true on empty text, so "" and "  \n" both get isWhitespaceOnly = true, while "
        // a " gets false.
        return XmlContent.CharData(
            isWhitespaceOnly = text.all { ch: Char -> XmlSpec.wsOptional.isValidChar().invoke(-1, ch) },
            text = text
        )
    }

    /**
     * One or more particles, each preceded by [separatorToken], followed by the closing ")".
     */
    private fun tailParser(
        separatorToken: String
    ): Parser<Sequence2Node<ManyNode<Sequence4Node<TextNode, TextNode, ValueNode<XmlContentSpec.ELEMENT_CONTENT>, TextNode>>, TextNode>> {
        // Only one separator token is repeated in a group, so "(a|b|c)" works while "(a|b,c)"
        // fails at ',' where ")" is expected. AtLeastParser with 1 rejects a bare "(a|)".
        return Sequence2Parser(
            AtLeastParser(
                Sequence4Parser(
                    LiteralTokenParser(separatorToken),
                    XmlSpec.wsOptional,
                    //cp
                    MaybeExpandEntityParser(
                        kindToExpand = EntityKind.PARAMETER,
                        parser = XmlSpec.childParticle
                    ),
                    XmlSpec.wsOptional
                ),
                1
            ),
            LiteralTokenParser(")")
        )
    }

    // region Mappers

    private fun encodingDeclUnrecognized(
        encName: String,
        sourceRange: SourceRange,
    ): Violation.Fatal {
        // Builds the fatal violation from the encoding name it is given; encodingDeclValue passes
        // the upper-cased form.
        return WellFormednessViolation.UnrecognizedEncoding(
            encName = encName,
            sourceRange = sourceRange,
        )
    }

    /**
     * Used by encodingDecl, which applies !! to the result; a null result occurs only after the
     * name was reported as unrecognized.
     */
    private fun encodingDeclValue(
        ctx: XmlParserContext,
        node: Sequence4Node<*, *, *, *>,
    ): XmlEncoding? {
        // component5 is the fourth child, the quote-wrapped encName. Upper-casing means "utf-8"
        // and "UTF-8" are compared in the same form, "UTF-8", against each entry's encName.
        val encName = ((node.component5() as ValueNode<*>).value as String).uppercase()
        val encoding = XmlEncoding.entries.find { it.encName == encName }
        // The violation reports the upper-cased name, not the spelling in the document.
        ctx.failFatalIf(encoding == null) { sourceRange ->
            encodingDeclUnrecognized(
                encName = encName,
                sourceRange = sourceRange,
            )
        }
        return encoding
    }

    /**
     * component4 is the third child, the system literal; ctx is not read.
     */
    private fun systemIdentifierExternal(
        ctx: ParserContext,
        node: Sequence3Node<*, *, *>,
    ): XmlIdentifier.External {
        val systemIdentifierNode = node.component4() as ValueNode<*>
        return XmlIdentifier.External(systemIdentifier = systemIdentifierNode.value as String)
    }

    /**
     * component3 is the second child of (S, SystemLiteral), so this returns the system literal
     * string.
     */
    private fun systemLiteralValue(
        ctx: ParserContext,
        node: Sequence2Node<*, *>,
    ): String {
        val systemLiteralNode = node.component3() as ValueNode<*>
        return systemLiteralNode.value as String
    }

    /**
     * component4 is the public literal and component5 the optional (S, SystemLiteral) mapped to a
     * string. "PUBLIC "-//x" "a.dtd"" yields External("a.dtd", "-//x"), while "PUBLIC "-//x""
     * alone yields Public("-//x").
     */
    private fun systemOrPublicValue(
        ctx: ParserContext,
        node: Sequence4Node<*, *, *, *>,
    ): XmlIdentifier {
        val publicIdentifierNode = node.component4() as ValueNode<*>
        val maybeSystemIdentifierNode = node.component5() as MaybeNode<*>
        val systemIdentifierNode = maybeSystemIdentifierNode.node as ValueNode<*>?
        return if (systemIdentifierNode != null) {
            XmlIdentifier.External(
                systemIdentifier = systemIdentifierNode.value as String,
                publicIdentifier = publicIdentifierNode.value as String,
            )
        } else {
            XmlIdentifier.Public(publicIdentifier = publicIdentifierNode.value as String)
        }
    }

    /**
     * Returns the value of whichever option matched; the SYSTEM and PUBLIC branches both produce
     * an XmlIdentifier.
     */
    private fun inferIdentifier(
        ctx: ParserContext,
        it: Choice2Node<*, *>,
    ): XmlIdentifier {
        return it.inferCommonValue<Choice2Node<*, *>, XmlIdentifier>()
    }

    /**
     * component4 is the name (third child) and component6 the identifier (fifth child), after
     * "<!NOTATION" and the whitespace nodes.
     */
    private fun notationDeclNode(
        ctx: XmlParserContext,
        node: Sequence7Node<*, *, *, *, *, *, *>,
    ): XmlNotationDecl {
        val nameNode = node.component4() as ValueNode<*>
        val identifierNode = node.component6() as ValueNode<*>
        return XmlNotationDecl(
            name = nameNode.value as String,
            identifier = identifierNode.value as XmlIdentifier,
        )
    }

    /**
     * Combines the prolog, the root element and the trailing Misc into an XmlDocument, checking
     * the root element name under STRICT validation.
     */
    private fun documentNode(
        ctx: XmlParserContext,
        node: Sequence3Node<*, *, *>,
    ): XmlDocument {
        val prologNode = node.component2() as ValueNode<*>
        val elementNode = node.component3() as ValueNode<*>
        val miscNode = node.component4() as ManyNode<*>
        // The prolog value is the pair built by prologPair, so this cast matches its return type.
        val (meta, maybeDoctypeDecl) = prologNode.value as Pair<XmlMeta, XmlDoctypeDecl?>
        val rootElement = elementNode.value as XmlElement
        val actualRootElementName = rootElement.name
        // the doctype's root element name wins over the implicit DTD's
        val expectedRootElementName = (maybeDoctypeDecl?.rootElementName ?: ctx.implicitDtd?.rootElementName)
        // LAX and NONE skip the root-name check entirely.
        if (ctx.options.validationStrategy == XmlParser.ValidationStrategy.STRICT) {
            // Reported when no name is expected or the names differ. Under STRICT, a document with
            // neither a DOCTYPE nor an implicit DTD is always reported, with "(unspecified)" as
            // the expected name.
            if (expectedRootElementName == null || expectedRootElementName != actualRootElementName) {
                // This is a report added to the context rather than a failFatalIf call, so the
                // document is still built and returned below.
                ctx.reports +=
                    ValidityViolation.InvalidRootElement(
                        actualRootElementName = actualRootElementName,
                        expectedRootElementName = expectedRootElementName ?: "(unspecified)",
                        sourceRange = ctx.inferErrorCtx().currentSourceRange(),
                    )
            }
        }

        // The DTD uses the expected root name and the symbol table of the context passed to this
        // mapper.
        return XmlDocument(
            meta = meta,
            dtd =
                XmlDtd(
                    rootElementName = expectedRootElementName,
                    symbolTable = ctx.symbolTable,
                ),
            rootElement = rootElement,
        )
    }

    private fun charText(
        ctx: ParserContext,
        it: CharNode,
    ): String {
        return it.text
    }

    /**
     * '%' and '&' are excluded from plain characters so that stringWrappedByQuotesParser can hand
     * them to the reference alternatives; the closing quote is excluded so the value ends there.
     */
    private fun entityValueChars(quote: Char): Parser<ValueNode<String>> {
        return CharNotInParser('%', '&', quote).map { charText(this, it) }
    }

    /**
     * Attribute values exclude '<' and '&' as well as their own quote character; '%' is ordinary
     * text here.
     */
    private fun attributeValueChars(quote: Char): Parser<ValueNode<String>> {
        return CharNotInParser('<', '&', quote).map { charText(this, it) }
    }

    /**
     * component2 is the doctypedecl value. The Misc items after it are parsed but not kept.
     */
    private fun doctypeDeclNode(
        ctx: ParserContext,
        node: Sequence2Node<*, *>,
    ): XmlDoctypeDecl {
        val doctypeDeclNode = node.component2() as ValueNode<*>
        return doctypeDeclNode.value as XmlDoctypeDecl
    }

    /**
     * Builds the prolog pair; the Misc items between the XML declaration and the DOCTYPE are not
     * kept.
     */
    private fun prologPair(
        ctx: ParserContext,
        node: Sequence3Node<*, *, *>,
    ): Pair<XmlMeta, XmlDoctypeDecl?> {
        // require throws IllegalArgumentException if a plain ParserContext is passed, because the
        // default version comes from XmlParserContext options.
        require(ctx is XmlParserContext)
        val xmlDeclNode = node.component2() as MaybeNode<*>
        val maybeDoctypeDeclNode = node.component4() as MaybeNode<*>
        // Without an XML declaration the metadata gets only the implicit version from the options;
        // XmlMeta's own defaults supply the rest.
        val meta = (xmlDeclNode.node as ValueNode<*>?)?.value as XmlMeta? ?: XmlMeta(version = ctx.options.implicitXmlVersion)
        // null when the document has no DOCTYPE.
        val doctypeDecl = (maybeDoctypeDeclNode.node as ValueNode<*>?)?.value as XmlDoctypeDecl?
        return meta to doctypeDecl
    }

    /**
     * Maps the children of the XML declaration into XmlMeta: component3 is VersionInfo, component4
     * the optional encoding and component5 the optional standalone flag.
     */
    private fun xmlMetaFromPrologNode(
        ctx: XmlParserContext,
        node: Sequence6Node<*, *, *, *, *, *>,
        sourceRange: SourceRange?,
    ): XmlMeta {
        val versionNode = node.component3() as ValueNode<*>
        val maybeEncodingNode = node.component4() as MaybeNode<*>
        val maybeSdNode = node.component5() as MaybeNode<*>

        val version = versionNode.value as XmlVersion
        // An absent EncodingDecl or SDDecl gives null, so "<?xml version="1.0"?>" yields encoding
        // = null and standalone = null.
        val encoding = (maybeEncodingNode.node as ValueNode<*>?)?.value as XmlEncoding?
        val standalone = (maybeSdNode.node as ValueNode<*>?)?.value as Boolean?

        return XmlMeta(
            version = version,
            encoding = encoding,
            standalone = standalone,
            sourceRange = sourceRange,
        )
    }

    /**
     * component4 is the root element name, component5 the optional (S, ExternalID) and component7
     * the optional bracketed internal subset.
     */
    private fun doctypeDeclFromNode(
        ctx: ParserContext,
        node: Sequence7Node<*, *, *, *, *, *, *>,
    ): XmlDoctypeDecl {
        val nameNode = node.component4() as ValueNode<*>
        val maybeExternalIdNode = node.component5() as MaybeNode<*>
        val maybeIntSubsetNode = node.component7() as MaybeNode<*>
        val rootElementName = nameNode.value as String
        val externalIdMaybeNode = maybeExternalIdNode.node as Sequence2Node<*, *>?
        val externalId =
            externalIdMaybeNode?.let {
                // component3 of the (S, ExternalID) pair is the identifier itself.
                val externalIdNode = it.component3() as ValueNode<*>
                externalIdNode.value as XmlIdentifier.External
            }
        val intSubsetMaybeNode = maybeIntSubsetNode.node as Sequence3Node<*, *, *>?
        val intSubsetNode =
            intSubsetMaybeNode?.let {
                // component3 of ('[', intSubset, ']' S?) is the subset's XmlDtd.
                val internalSubsetNode = it.component3() as ValueNode<*>
                internalSubsetNode.value as XmlDtd
            }
        // externalId and internalSubset are each null when that part of the declaration is absent.
        return XmlDoctypeDecl(
            rootElementName = rootElementName,
            externalId = externalId,
            internalSubset = intSubsetNode,
        )
    }

    /**
     * The parsed nodes are not read; the DTD is the context's symbol table, with no root name
     * because the DOCTYPE supplies that.
     */
    private fun emptyDtdForMany(
        ctx: XmlParserContext,
        it: ManyNode<*>,
    ): XmlDtd {
        return XmlDtd(
            rootElementName = null,
            symbolTable = ctx.symbolTable,
        )
    }

    /**
     * Used in markupdecl. Each of these context mappers returns a copy of the context whose symbol
     * table includes one more declaration; ctx is passed along so that the table can use it while
     * recording.
     */
    private fun elementContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        val elementNode = node.value as XmlElementDecl
        val updatedSymbolTable = ctx.symbolTable.withElement(elementNode, ctx)
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    private fun attributesContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        // The cast is unchecked because the list's element type is erased at runtime; attlistDecl
        // only produces lists of XmlAttributeDecl.
        @Suppress("UNCHECKED_CAST")
        val attributes = node.value as List<XmlAttributeDecl>
        val updatedSymbolTable = ctx.symbolTable.withAttributes(attributes, ctx)
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    private fun entityContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        val entityNode = node.value as XmlEntityDecl
        // General and parameter declarations are recorded through different symbol-table methods.
        val updatedSymbolTable =
            when (entityNode) {
                is XmlGeneralEntityDecl -> ctx.symbolTable.withGeneralEntity(entityNode, ctx)
                is XmlParameterEntityDecl -> ctx.symbolTable.withParameterEntity(entityNode, ctx)
            }
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    private fun notationContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        val notationNode = node.value as XmlNotationDecl
        val updatedSymbolTable = ctx.symbolTable.withNotation(notationNode, ctx)
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    /**
     * Processing instructions and comments inside a subset are recorded in the symbol table as
     * well.
     */
    private fun processingInstructionContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        val piNode = node.value as XmlProcessingInstruction
        val updatedSymbolTable = ctx.symbolTable.withProcessingInstruction(piNode)
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    private fun commentContext(
        ctx: XmlParserContext,
        node: ValueNode<*>,
    ): XmlParserContext {
        val commentNode = node.value as XmlComment
        val updatedSymbolTable = ctx.symbolTable.withComment(commentNode)
        return ctx.copy(symbolTable = updatedSymbolTable)
    }

    /**
     * Used by markupdecl. It returns the value of whichever of the six declaration kinds matched.
     */
    private fun choiceValue(
        ctx: ParserContext,
        it: Choice6Node<*, *, *, *, *, *>,
    ): Any? {
        return it.inferCommonValue()
    }

    /**
     * component3 is the second child, the DTD built by extSubsetDecl; that DTD is returned as is.
     */
    private fun dtdFromSequence(
        ctx: ParserContext,
        node: Sequence2Node<*, *>,
    ): XmlDtd {
        val maybeMetaNode = node.component2() as MaybeNode<*>
        val dtdNode = node.component3() as ValueNode<*>

        return dtdNode.value as XmlDtd
    }

    /**
     * Same as emptyDtdForMany: a DTD over the current symbol table with no root element name.
     */
    private fun emptyDtdForManyAlt(
        ctx: XmlParserContext,
        it: ManyNode<*>,
    ): XmlDtd {
        return XmlDtd(
            rootElementName = null,
            symbolTable = ctx.symbolTable,
        )
    }

    /**
     * Grammar rule mappers that turn parser nodes into XML content, element declarations
     * and content specifications.
     */

    private fun nameOf(context: ParserContext, node: Sequence4Node<*, *, *, *>): String
        = (node.component3() as ValueNode<*>).value as String

    /**
     * A self-closing tag gives EMPTY content and no end-tag name, so the mismatch check in
     * elementOf compares the element name with itself.
     */
    private fun emptyContentPair(context: ParserContext, node: TextNode) =
        Pair<XmlContent, String?>(XmlContent.EMPTY, null)

    /**
     * component3 is the parsed content and component4 the name read from the end tag.
     */
    private fun contentAndEndTagPair(context: ParserContext, node: Sequence3Node<*, *, *>) =
        Pair<XmlContent, String?>(
            (node.component3() as ValueNode<*>).value as XmlContent,
            (node.component4() as ValueNode<*>).value as String?
        )

    /**
     * component3 is the second child of the (S, Attribute) pair.
     */
    private fun attributeOf(node: Sequence2Node<*, *>) = (node.component3() as ValueNode<*>).value as XmlAttribute

    /**
     * Builds the fatal violation used when an end tag names a different element than its start
     * tag.
     */
    private fun endTagMismatch(
        elementName: String,
        endTagName: String,
        sourceRange: SourceRange
    ) = WellFormednessViolation.ElementTypeMismatch(
        startTagName = elementName,
        endTagName = endTagName,
        sourceRange = sourceRange
    )

    /**
     * Builds one element: it validates the attributes, checks that the end tag matches and
     * validates the content against the element's declaration.
     */
    private fun elementOf(context: XmlParserContext, node: Sequence5Node<*, *, *, *, *>, sourceRange: SourceRange?): XmlElement {
        // component3 is the element name, after the context and the "<" literal.
        val elementName = (node.component3() as ValueNode<*>).value as String
        // Attributes are checked against the attribute-list declarations for this element name,
        // and defaults are filled in, before the content is examined.
        val attributes = context.buildAndValidateAttributes(
        elementName,
            (node.component4() as ManyNode<Sequence2Node<*, *>>).nodeList,
            ::attributeOf
        )
        // Both options yield a (content, end-tag name) pair, so inferCommonValue can take either.
        val (content, endTagName) = (node.component6() as Choice2Node<*, *>)
            .inferCommonValue<Choice2Node<*, *>, Pair<XmlContent, String?>>()
        // An empty-element tag has no end tag, so it always matches its own name
        context.failFatalIf(endTagName ?: elementName != elementName) {
            // For example, "<a>x</b>" reports startTagName "a" and endTagName "b".
            endTagMismatch(
                elementName = elementName,
                endTagName = endTagName ?: elementName,
                sourceRange = it
            )
        }
        // The content is validated against whatever declaration the symbol table returns for this
        // name.
        val elementDecl = context.symbolTable.getElementDecl(elementName, context)
        return XmlElement(
            elementName,
            attributes,
            content.validatedWith(elementDecl, context),
            sourceRange
        )
    }

    /**
     * A character reference becomes CharData, so it merges with neighbouring text: "a&#65;b" ends
     * up as one CharData partial after the fold in mixedContentOf.
     */
    private fun charDataNodeOf(context: ParserContext, node: ValueNode<*>) = charDataOf(node.value as String)

    /**
     * Flattens content into partials in document order, merges adjacent text and then applies the
     * whitespace strategy.
     */
    private fun mixedContentOf(context: XmlParserContext, node: Sequence2Node<*, *>): XmlContent {
        // component2 is the optional leading CharData and component3 the repeated (item,
        // CharData?) pairs up to "</".
        val firstCharDataNode = node.component2() as MaybeNode<*>
        val manyRestNode = node.component3() as ManyNode<*>

        // Text is added as the raw matched text of each charData run.
        val partials = ArrayList<XmlContent.Partial>()
        (firstCharDataNode.node as ManyNode<*>?)?.let { charDataNode -> partials.add(charDataOf(charDataNode.text)) }

        for (nthNode in manyRestNode.nodeList) {
            val node = nthNode as Sequence2Node<*, *>
            // One of CDATA section, comment, PI, element or character reference; the cast assumes
            // each option's value is an XmlContent.Partial.
            val choiceNode = node.component2() as Choice5Node<*, *, *, *, *>
            val nthCharDataNode = node.component3() as MaybeNode<*>

            val partial = choiceNode.inferCommonValue<Choice5Node<*, *, *, *, *>, XmlContent.Partial>()
            partials.add(partial)
            (nthCharDataNode.node as ManyNode<*>?)?.let { charDataNode -> partials.add(charDataOf(charDataNode.text)) }
        }
        // Merge adjacent character data into a single partial
        val partialsDeduplicated = partials.fold(
            ArrayList<XmlContent.Partial>()
        ) { acc, curr ->
            val last = acc.lastOrNull()
            // Two CharData in a row are replaced by their combination, so [CharData "a", CharData
            // "A", element, CharData "b"] becomes [CharData "aA", element, CharData "b"].
            if (last is XmlContent.CharData && curr is XmlContent.CharData) {
                acc[acc.size - 1] = last.combinedWith(curr)
            } else {
                acc.add(curr)
            }
            acc
        }.mapNotNull { partial ->
            // Under TRIM each text is trimmed of XML whitespace, and text left empty is dropped.
            if (partial !is XmlContent.CharData || context.options.whitespaceStrategy == XmlParser.WhitespaceStrategy.KEEP) partial
            else charDataOf(partial.text.trim { ch -> wsOptional.isValidChar().invoke(-1, ch) }).takeIf { it.text.isNotEmpty() }
        }
        // Under KEEP all text partials are kept as merged; under TRIM whitespace-only text has
        // already been removed above.
        return XmlContent(partialsDeduplicated)
    }

    /**
     * component4 is the declared name and component6 the content spec, skipping the keyword and
     * whitespace nodes.
     */
    private fun elementDeclOf(context: XmlParserContext, node: Sequence7Node<*, *, *, *, *, *, *>) =
        XmlElementDecl(
            (node.component4() as ValueNode<*>).value as String,
            (node.component6() as ValueNode<*>).value as XmlContentSpec
        )

    private fun emptySpec(context: ParserContext, node: TextNode) = XmlContentSpec.EMPTY
    private fun anySpec(context: ParserContext, node: TextNode) = XmlContentSpec.ANY

    /**
     * The report is added whenever isDeterministic returns false, whatever the validation
     * strategy. node.text gives the content model as written in the declaration.
     */
    private fun checkedContentSpec(
        context: XmlParserContext,
        node: Choice4Node<*, *, *, *>
    ): XmlContentSpec {
        // Each of the four options yields an XmlContentSpec: EMPTY, ANY, mixed or element content.
        val contentSpec = node.inferCommonValue<Choice4Node<*, *, *, *>, XmlContentSpec>()
        if (!contentSpec.isDeterministic()) {
            context.reports.add(ValidityViolation.NonDeterministicContentModel(
                contentModel = node.text,
                sourceRange = context.inferErrorCtx().currentSourceRange()
            ))
        }

        return contentSpec
    }

    /**
     * A missing quantifier becomes the empty string and is looked up like '?', '*' or '+'; if no
     * entry's representation matches, the call throws IllegalArgumentException.
     */
    private fun quantifierOf(
        context: ParserContext,
        maybeNode: MaybeNode<*>
    ) =
        (maybeNode.node as CharNode?)?.text.orEmpty()
            .let { representation -> XmlContentSpec.Quantifier.entries.firstOrNull { it.representation == representation } }
            ?: throw IllegalArgumentException("Should not be reachable")

    /**
     * Applies the quantifier that follows a top-level group; for example "(a,b)+" gives
     * SEQUENCE_LIST([a, b]) with the '+' quantifier.
     */
    private fun groupWithQuantifier(context: ParserContext, group: Sequence2Node<*, *>): XmlContentSpec.ELEMENT_CONTENT {
        val choiceOrSeq = (group.component2() as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT
        val quantifier = (group.component3() as ValueNode<*>).value as XmlContentSpec.Quantifier
        // choiceOrSeq only ever yields CHOICE_LIST or SEQUENCE_LIST, so the else branch is never
        // taken by parsed input.
        return when (choiceOrSeq) {
            is XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
            is XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
            else -> error("unreachable")
        }
    }

    /**
     * A bare name becomes ELEMENT with its own quantifier, so "b*" gives ELEMENT("b", *); a nested
     * group keeps its list and takes the quantifier.
     */
    private fun particleWithQuantifier(
        context: ParserContext,
        particle: Sequence2Node<*, *>
    ): XmlContentSpec.ELEMENT_CONTENT {
        val contentNode = particle.component2() as Choice2Node<*, *>
        val quantifierNode = particle.component3() as ValueNode<*>
        val quantifier = quantifierNode.value as XmlContentSpec.Quantifier
        return when(contentNode) {
            is Choice2Node.Option1 ->
                XmlContentSpec.ELEMENT_CONTENT.ELEMENT(
                    name = (contentNode.node as ValueNode<*>).value as String,
                    quantifier = quantifier
                )
            is Choice2Node.Option2 -> {
                when (val choiceOrSeq = (contentNode.node as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT) {
                    is XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
                    is XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
                    else -> error("unreachable")
                }
            }
        }
    }

    /**
     * component4 is the first particle and component6 the closing part. "(a)" gives a one-item
     * SEQUENCE_LIST, "(a|b|c)" a CHOICE_LIST of three and "(a,b)" a SEQUENCE_LIST of two.
     * Quantifiers are added afterwards by groupWithQuantifier or particleWithQuantifier.
     */
    private fun sequenceOrChoiceParticles(context: ParserContext, particles: Sequence5Node<*, *, *, *, *>): XmlContentSpec.ELEMENT_CONTENT {
        val particle1 = (particles.component4() as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT
        val particlesNode = particles.component6() as Choice3Node<*, *, *>
        return when(particlesNode) {
            is Choice3Node.Option1 -> {
                // With no separator there is no choice to make, so a single particle is treated as
                // a sequence.
                XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST(listOf(particle1))
            }
            is Choice3Node.Option2 -> {
                // node1 is the first child field, not a componentN, so it is the AtLeastParser's
                // list of (separator, S?, cp, S?) items.
                val repeatedParticlesNode = (particlesNode.node as Sequence2Node<*, *>).node1 as ManyNode<*>
                val list = buildList<XmlContentSpec.ELEMENT_CONTENT>(1 + repeatedParticlesNode.nodeList.size) {
                    add(particle1)
                    for (particleNSeqNode in repeatedParticlesNode.nodeList) {
                        // component4 of each item is its third child, the particle.
                        val particleNNode = (particleNSeqNode as Sequence4Node<*, *, *, *>).component4() as ValueNode<*>
                        add(particleNNode.value as XmlContentSpec.ELEMENT_CONTENT)
                    }
                }
                XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST(list)
            }
            is Choice3Node.Option3 -> {
                val repeatedParticlesNode = (particlesNode.node as Sequence2Node<*, *>).node1 as ManyNode<*>
                val list = buildList<XmlContentSpec.ELEMENT_CONTENT>(1 + repeatedParticlesNode.nodeList.size) {
                    add(particle1)
                    for (particleNSeqNode in repeatedParticlesNode.nodeList) {
                        val particleNNode = (particleNSeqNode as Sequence4Node<*, *, *, *>).component4() as ValueNode<*>
                        add(particleNNode.value as XmlContentSpec.ELEMENT_CONTENT)
                    }
                }
                XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST(list)
            }
        }
    }

    /**
     * Holds the functions that turn parsed DTD and XML declaration nodes into content specs,
     * attribute declarations, attribute types, attribute presences, XML metadata and quoted
     * string values.
     */


            // Sequence nodes destructure their node context first, so componentN() yields the (N-1)th child.

    fun mixedContent(
        ctx: XmlParserContext,
        node: Choice2Node<*, out Sequence2Node<out ManyNode<out Sequence4Node<*, *, ValueNode<String>, *>>, *>>,
    ): XmlContentSpec.MIXED_CONTENT = when (node) {
        is Choice2Node.Option1 -> XmlContentSpec.MIXED_CONTENT()
        is Choice2Node.Option2 -> {
            // component2 is the first child of the second option, the list of (|, S?, Name, S?)
            // items.
            val elementListNode = node.node.component2()

            // buildSet keeps the first occurrence of each name in order.
            val set = buildSet {
                elementListNode.nodeList.forEach { node ->
                    val name = node.component4()
                        .value

                    // add returns false for a repeated name, so "(#PCDATA|a|a)*" reports "a" once
                    // as a duplicate and the set holds a single "a".
                    if (!add(name)) {
                        ctx.reports.add(
                            ValidityViolation.DuplicateNameInMixedContentDeclaration(
                                name,
                                ctx.inferErrorCtx().currentSourceRange(),
                            ),
                        )
                    }
                }
            }

            // The first option, "(#PCDATA)" with or without '*', gives MIXED_CONTENT() with no
            // element names.
            XmlContentSpec.MIXED_CONTENT(set)
        }
    }

    /**
     * component5 is the fourth child, the already mapped MIXED_CONTENT value; the "(#" prefix and
     * "PCDATA" carry no data.
     */
    fun mixedContentFromSequence(
        ctx: ParserContext,
        node: Sequence4Node<*, *, *, ValueNode<XmlContentSpec.MIXED_CONTENT>>,
    ): XmlContentSpec.MIXED_CONTENT = node.component5()
        .value

    fun attDeclList(
        ctx: XmlParserContext,
        node: Sequence6Node<*, *, ValueNode<String>, ManyNode<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>, *, *>,
    ): List<XmlAttributeDecl> {
        // component4 is the element name (third child) and component5 the list of attDef triples.
        val elementNameNode = node.component4()
        val manyNode = node.component5()
        val elementName = elementNameNode.value

        return manyNode.nodeList.map { item ->
            val (attName, attributeType, attPresence) = item.value

            // Unless validation is NONE, declared values are checked against the declared type
            // when the declaration is read: FIXED always, OPTIONAL only when it has a default
            // value, REQUIRED never, since it carries no value.
            if (ctx.options.validationStrategy != XmlParser.ValidationStrategy.NONE) {
                when (attPresence) {
                    is XmlAttributeDecl.Presence.FIXED -> ctx.validateAttributeValue(
                        elementName = elementName,
                        attributeName = attName,
                        attributeType = attributeType,
                        attributeValue = attPresence.value.text,
                        faultSite = InvalidAttributeValueViolation.FaultSite.AT_DECL_FIXED,
                    )

                    is XmlAttributeDecl.Presence.OPTIONAL -> attPresence.defaultValue?.let { defaultValue ->
                        ctx.validateAttributeValue(
                            elementName = elementName,
                            attributeName = attName,
                            attributeType = attributeType,
                            attributeValue = defaultValue.text,
                            faultSite = InvalidAttributeValueViolation.FaultSite.AT_DECL_DEFAULT,
                        )
                    }

                    is XmlAttributeDecl.Presence.REQUIRED -> Unit
                }
            }

            // Each triple becomes a declaration bound to this list's element name.
            XmlAttributeDecl(
                forElementName = elementName,
                name = attName,
                type = attributeType,
                presence = attPresence,
            )
        }
    }

    /**
     * component2 is the predicted (S, Name) pair, whose component3 is the name; component4 is the
     * type and component6 the default declaration.
     */
    fun attTriple(
        ctx: ParserContext,
        node: Sequence5Node<out Sequence2Node<*, ValueNode<String>>, *, ValueNode<XmlAttributeDecl.Type>, *, ValueNode<XmlAttributeDecl.Presence>>,
    ): Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence> {
        val wrappedNameNode = node.component2()
        val typeNode = node.component4()
        val valueNode = node.component6()
        val nameNode = wrappedNameNode.component3()
        return Triple(nameNode.value, typeNode.value, valueNode.value)
    }

    /**
     * Each keyword mapper ignores its TextNode and returns the matching type object. In attType
     * the longer keyword is listed first (IDREFS before IDREF before ID, ENTITIES before ENTITY,
     * NMTOKENS before NMTOKEN) because the shorter literal also matches the start of the longer
     * one.
     */
    fun cdataType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.CDATA = XmlAttributeDecl.Type.CDATA

    fun idrefsType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.IDREFS = XmlAttributeDecl.Type.IDREFS

    fun idrefType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.IDREF = XmlAttributeDecl.Type.IDREF

    fun idType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.ID = XmlAttributeDecl.Type.ID

    fun entitiesType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.ENTITIES = XmlAttributeDecl.Type.ENTITIES

    fun entityType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.ENTITY = XmlAttributeDecl.Type.ENTITY

    fun nmtokensType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.NMTOKENS = XmlAttributeDecl.Type.NMTOKENS

    fun nmtokenType(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Type.NMTOKEN = XmlAttributeDecl.Type.NMTOKEN

    /**
     * Returns the type from whichever of the nine options matched.
     */
    fun typeFromChoice9(
        ctx: ParserContext,
        node: Choice9Node<ValueNode<XmlAttributeDecl.Type.CDATA>, ValueNode<XmlAttributeDecl.Type.IDREFS>, ValueNode<XmlAttributeDecl.Type.IDREF>, ValueNode<XmlAttributeDecl.Type.ID>, ValueNode<XmlAttributeDecl.Type.ENTITIES>, ValueNode<XmlAttributeDecl.Type.ENTITY>, ValueNode<XmlAttributeDecl.Type.NMTOKENS>, ValueNode<XmlAttributeDecl.Type.NMTOKEN>, ValueNode<XmlAttributeDecl.Type>>,
    ): XmlAttributeDecl.Type = node.inferCommonValue()

    fun typeFromChoice2(
        ctx: ParserContext,
        node: Choice2Node<ValueNode<XmlAttributeDecl.Type>, ValueNode<XmlAttributeDecl.Type>>,
    ): XmlAttributeDecl.Type = node.inferCommonValue()

    /**
     * component6 is the first name and component8 the repeated (|, S?, Name, S?) items; "NOTATION
     * (gif|png)" gives ["gif", "png"]. ManyParser allows zero repeats, so a single name is
     * accepted.
     */
    fun notationType(
        ctx: ParserContext,
        node: Sequence8Node<*, *, *, *, ValueNode<String>, *, out ManyNode<out Sequence4Node<*, *, ValueNode<String>, *>>, *>,
    ): XmlAttributeDecl.Type.NOTATION {
        val names = buildList(1 + node.component8().nodeList.size) {
            add(node.component6().value)
            node.component8().nodeList.forEach { next ->
                add(next.component4().value)
            }
        }

        return XmlAttributeDecl.Type.NOTATION(names)
    }

    /**
     * Values are taken from the matched text of each nmtoken, so "(a|b|1)" gives ["a", "b", "1"].
     */
    fun enumerationType(
        ctx: ParserContext,
        node: Sequence6Node<*, *, out ManyNode<*>, *, out ManyNode<out Sequence4Node<*, *, out ManyNode<*>, *>>, *>,
    ): XmlAttributeDecl.Type.ENUMERATION {
        val values = buildList(1 + node.component6().nodeList.size) {
            add(node.component4().text)
            node.component6().nodeList.forEach { value ->
                add(value.component4().text)
            }
        }

        return XmlAttributeDecl.Type.ENUMERATION(values)
    }

    fun requiredPresence(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Presence.REQUIRED = XmlAttributeDecl.Presence.REQUIRED

    /**
     * #IMPLIED gives OPTIONAL with no default value.
     */
    fun optionalPresence(
        ctx: ParserContext,
        node: TextNode,
    ): XmlAttributeDecl.Presence.OPTIONAL = XmlAttributeDecl.Presence.OPTIONAL()

    /**
     * component4 is the attribute value after "FIXED" and its whitespace.
     */
    fun fixedPresence(
        ctx: ParserContext,
        node: Sequence3Node<*, *, ValueNode<XmlAttributeValue>>,
    ): XmlAttributeDecl.Presence.FIXED = XmlAttributeDecl.Presence.FIXED(
        value = node.component4()
            .value,
    )

    /**
     * component3 is the choice after '#', between REQUIRED, FIXED and IMPLIED.
     */
    fun presenceFromSequence(
        ctx: ParserContext,
        node: Sequence2Node<*, Choice3Node<ValueNode<XmlAttributeDecl.Presence.REQUIRED>, ValueNode<XmlAttributeDecl.Presence.FIXED>, ValueNode<XmlAttributeDecl.Presence.OPTIONAL>>>,
    ): XmlAttributeDecl.Presence = node.component3()
        .inferCommonValue()

    /**
     * A bare quoted value is an optional attribute with a default, so "x" gives
     * OPTIONAL(defaultValue = the value of x).
     */
    fun optionalPresenceWithValue(
        ctx: ParserContext,
        node: ValueNode<XmlAttributeValue?>,
    ): XmlAttributeDecl.Presence.OPTIONAL = XmlAttributeDecl.Presence.OPTIONAL(defaultValue = node.value)

    fun presenceFromChoice2(
        ctx: ParserContext,
        node: Choice2Node<ValueNode<XmlAttributeDecl.Presence>, ValueNode<XmlAttributeDecl.Presence>>,
    ): XmlAttributeDecl.Presence = node.inferCommonValue()

    /**
     * Builds metadata for a text declaration: version is null when VersionInfo is absent, encoding
     * is always present and standalone is never set here.
     */
    fun xmlMeta(
        ctx: XmlParserContext,
        node: Sequence5Node<*, MaybeNode<ValueNode<XmlVersion>>, ValueNode<XmlEncoding>, *, *>,
        sourceRange: SourceRange?,
    ): XmlMeta = XmlMeta(
        version = node.component3()
            .node?.value,
        encoding = node.component4()
            .value,
        sourceRange = sourceRange,
    )

    /**
     * node.text of the whole sequence, so the result includes the surrounding quotes.
     */
    fun quotedText(
        ctx: ParserContext,
        node: Sequence3Node<*, *, *>,
    ): String = node.text

    /**
     * component3 is the repeated three-way choice; each item's value is appended in order to build
     * the unquoted string.
     */
    fun quotedChars(
        ctx: ParserContext,
        node: Sequence3Node<*, ManyNode<Choice3Node<ValueNode<String>, ValueNode<String>, ValueNode<String>>>, *>,
    ): String = node.component3()
        .nodeList.fold(
            initial = StringBuilder(),
            operation = { sb, next ->
                sb.append(next.inferCommonValue())
            },
        ).toString()

    /**
     * Used by entityValue and attValue to take the string from whichever quote style matched.
     */
    fun choiceValue(
        ctx: ParserContext,
        node: Choice2Node<ValueNode<String>, ValueNode<String>>,
    ): String = node.inferCommonValue()

    // endregion
}

// parses the given parser wrapped in single or double quotes and yields only the inner node
fun <NodeType : Node> QuoteWrappedByParser(
    parser: Parser<NodeType>
) =
    FlatMappedParser(
        PredictiveChoiceParser(
            SequenceParser(LiteralTokenParser("'"), parser, LiteralTokenParser("'")),
            SequenceParser(LiteralTokenParser("\""), parser, LiteralTokenParser("\"")),
        )
    ) { node ->
        val (_, _, parserNode) = node.inferCommonNode()
        // Only the inner node is returned, so mappers see the wrapped parser's node directly and
        // the quote style is lost; a value that opens with one quote and closes with the other
        // matches neither branch.
        parserNode
    }

/**
 * Maps each written attribute, rejects duplicates, checks values against the element's
 * declarations according to the validation strategy, and then adds defaults and checks required
 * attributes.
 */
internal inline fun <reified T : Node> XmlParserContext.buildAndValidateAttributes(
    elementName: NcNameStr,
    attributeNodeList: List<T>,
    mapToAttribute: (T) -> XmlAttribute,
): Map<NcNameStr, XmlAttribute> {
    // An element with no attribute-list declaration has an empty declared map, so under STRICT
    // every attribute it carries is reported as undeclared.
    val declaredAttributes = symbolTable.declaredAttributes[elementName] ?: emptyMap()
    // Nothing written and nothing declared means there is nothing to validate or default.
    if (declaredAttributes.isEmpty() && attributeNodeList.isEmpty()) return emptyMap()
    val validationStrategy = options.validationStrategy
    // Only a size hint: under NONE the map holds written attributes, otherwise at most what the
    // declarations define.
    return buildMap(capacity = when (validationStrategy) {
        XmlParser.ValidationStrategy.NONE -> attributeNodeList.size
        else -> declaredAttributes.size
    }) {
        attributeNodeList.forEach { attributeNode ->
            val attribute = mapToAttribute(attributeNode)
            // A name already in the map is fatal, so <a x="1" x="2"> raises DuplicateAttribute for
            // x.
            failFatalIf(containsKey(attribute.name)) {
                WellFormednessViolation.DuplicateAttribute(attribute.name, it)
            }
            when (validationStrategy) {
                XmlParser.ValidationStrategy.NONE -> {
                    // no validations
                }

                else                              -> {
                    // declaration check
                    val decl = declaredAttributes[attribute.name]
                    // The attribute has no declaration for this element.
                    if (decl == null) {
                        when (validationStrategy) {
                            XmlParser.ValidationStrategy.STRICT -> {
                                // Under STRICT the undeclared attribute is reported and left out
                                // of the result.
                                reports += ValidityViolation
                                    .UndeclaredAttributeSpecified(
                                        elementName, attribute.name,
                                        inferErrorCtx().currentSourceRange()
                                    )
                                return@forEach
                            }

                            // Under LAX it is kept without any value check.
                            XmlParser.ValidationStrategy.LAX    -> {
                                // include attr and return
                                this[attribute.name] = attribute
                                return@forEach
                            }

                            else                                -> throw NoWhenBranchMatchedException()
                        }
                    }

                    // presence checks in decl
                    if (decl.presence is XmlAttributeDecl.Presence.FIXED &&
                        decl.presence.value != attribute.value
                    ) {
                        // A value that differs from the FIXED value is reported, and the attribute
                        // is still stored below with the value written in the document.
                        reports += InvalidAttributeValueViolation.FixedAttr(
                            elementName, attribute.name, decl.type,
                            decl.presence.value, attribute.value,
                            inferErrorCtx().currentSourceRange()
                        )
                    } else {
                        // if not fixed
                        // value check
                        validateAttributeValue(
                            elementName,
                            attribute.name, decl.type, attribute.value.text,
                            InvalidAttributeValueViolation.FaultSite.AT_ELEM
                        )
                    }
                }
            }
            // Reached for NONE, for declared attributes and for FIXED mismatches; STRICT and LAX
            // undeclared attributes returned earlier.
            this[attribute.name] = attribute
        }

        // finally add default/fix attr and check for missed REQUIRED
        if (validationStrategy != XmlParser.ValidationStrategy.NONE) {
            // Runs after every written attribute is in the map, so containsKey reflects what the
            // element actually wrote.
            declaredAttributes.forEach { (attributeName, attributeDecl) ->
                when (attributeDecl.presence) {
                    is XmlAttributeDecl.Presence.REQUIRED -> {
                        // A REQUIRED attribute that was written needs nothing more; a missing one
                        // is reported but nothing is inserted.
                        if (containsKey(attributeName)) return@forEach
                        reports += ValidityViolation.RequiredAttribute(
                            elementName, attributeName,
                            inferErrorCtx().currentSourceRange()
                        )
                    }

                    is XmlAttributeDecl.Presence.OPTIONAL -> {
                        // A default is inserted only when the attribute was not written and the
                        // declaration gives a default; #IMPLIED declarations have none.
                        val default = attributeDecl.presence.defaultValue
                        if (!containsKey(attributeName) && default != null) {
                            this[attributeName] = XmlAttribute(attributeName, default)
                        }
                    }

                    is XmlAttributeDecl.Presence.FIXED    -> {
                        // A missing FIXED attribute is added with its fixed value, so the element
                        // always ends up carrying it when validation is enabled.
                        val value = attributeDecl.presence.value
                        if (!containsKey(attributeName)) {
                            this[attributeName] = XmlAttribute(attributeName, value)
                        }
                    }
                }
            }
        }
    }
}
