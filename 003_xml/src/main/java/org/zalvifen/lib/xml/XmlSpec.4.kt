package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.CharNotInParser
import com.copperleaf.kudzu.parser.chars.DigitParser
import com.copperleaf.kudzu.parser.choice.PredictiveChoiceParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.UntilParser
import com.copperleaf.kudzu.parser.maybe.MaybeParser
import com.copperleaf.kudzu.parser.sequence.SequenceParser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.inferCommonNode
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlParameterEntityDecl
import org.zalvifen.lib.xml.parser.EntityKind
import org.zalvifen.lib.xml.parser.SingleCharParser
import org.zalvifen.lib.xml.parser.failFatalIf
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation
import org.zalvifen.lib.xml.parser.xmlMapValue
import org.zalvifen.lib.xml.parser.xmlMapValueWithSourceRange

object XmlSpec {

    // Parses a value wrapped in either double or single quotes
    private fun XmlValueParser(
        charParser: (Char) -> Parser<ValueNode<String>>,
        kindToExpand: EntityKind,
    ): Parser<ValueNode<String>> = run {
        // charParser receives the quote so it can stop at the matching closing quote. The parts
        // are joined first and then expanded only for kindToExpand.
        fun StringWrappedByQuotesParser(quote: Char): Parser<ValueNode<String>> =
            SequenceParser(
                CharInParser(quote),
                ManyParser(charParser(quote)),
                CharInParser(quote),
            ).xmlMapValue { (_, _, partsNode, _) ->
                expandReferences(partsNode.nodeList.joinToString(separator = "") { it.value }, kindToExpand)
            }

        // The opening quote decides the branch. A value must close with the same quote it opened
        // with.
        PredictiveChoiceParser(
            StringWrappedByQuotesParser('"'),
            StringWrappedByQuotesParser('\''),
        ).map { it.inferCommonValue() }
    }

    // region Characters

    //    [2] Char ::= #x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
    val char = SingleCodePointParser {
        // The half-open bounds match the spec's inclusive ends: 0x20..<0xD800 stops at #xD7FF, so
        // surrogates are rejected. 0xE000..<0xFFFE likewise rejects #xFFFE and #xFFFF.
        it == 0x9 ||
                it == 0xA ||
                it == 0xD ||
                it in 0x20..<0xD800 ||
                it in 0xE000..<0xFFFE ||
                it in 0x10000..<0x110000
    }

    //    [4] NameStartChar ::= ":" | [A-Z] | "_" | [a-z] | [#xC0-#xD6] | [#xD8-#xF6] | [#xF8-#x2FF] | [#x370-#x37D] | [#x37F-#x1FFF] | [#x200C-#x200D] | [#x2070-#x218F] | [#x2C00-#x2FEF] | [#x3001-#xD7FF] | [#xF900-#xFDCF] | [#xFDF0-#xFFFD] | [#x10000-#xEFFFF]
    val nameStartChar: SingleCodePointParser =
        SingleCodePointParser {
            // Each half-open range ends one past the spec's inclusive bound, so 0xC0..<0xD7 is
            // [#xC0-#xD6]. Excluding 0xD7 and 0xF7 keeps those two single code points out of the
            // start set.
            it == ':'.code ||
                    it in 'A'.code..'Z'.code ||
                    it == '_'.code ||
                    it in 'a'.code..'z'.code ||
                    it in 0xC0..<0xD7 ||
                    it in 0xD8..<0xF7 ||
                    it in 0xF8..<0x300 ||
                    it in 0x370..<0x37E ||
                    it in 0x37F..<0x2000 ||
                    it in 0x200C..<0x200E ||
                    it in 0x2070..<0x2190 ||
                    it in 0x2C00..<0x2FF0 ||
                    it in 0x3001..<0xD800 ||
                    it in 0xF900..<0xFDD0 ||
                    it in 0xFDF0..<0xFFFE ||
                    it in 0x10000..<0xF0000
        }

    //    [4a] NameChar ::= NameStartChar | "-" | "." | [0-9] | #xB7 | [#x0300-#x036F] | [#x203F-#x2040]
    val nameChar = SingleCodePointParser {
        // Every name start character is also a name character. 0x30..<0x3A covers '0'..'9', and
        // 0x203F..<0x2041 covers #x203F-#x2040.
        nameStartChar.isValidCodePoint(it) ||
                it == '-'.code ||
                it == '.'.code ||
                it in 0x30..<0x3A ||
                it == 0xB7 ||
                it in 0x0300..<0x0370 ||
                it in 0x203F..<0x2041
    }

    //    [5] Name ::= NameStartChar (NameChar)*
    val name = SequenceParser(nameStartChar, ManyParser(nameChar)).map { node -> node.text }

    // endregion

    // region Literals

    //    [11] SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
    val systemLiteral = run {
        PredictiveChoiceParser(
            SequenceParser(CharInParser('"'), ManyParser(CharNotInParser('"')), CharInParser('"')),
            SequenceParser(CharInParser('\''), ManyParser(CharNotInParser('\'')), CharInParser('\'')),
        ).map { node ->
            val (_, _, manyNode) = node.inferCommonNode()
            // This returns only the text between the quotes, without the quote characters. Both
            // branches yield the same node shape, so one destructuring fits either.
            manyNode.text
        }
    }

    //    [13] PubidChar ::= #x20 | #xD | #xA | [a-zA-Z0-9] | [-'()+,./:=?;!*#@$_%]
    val pubidChar = SingleCharParser {
        it in 'a'..'z' ||
                it in 'A'..'Z' ||
                it in '0'..'9' ||
                it in " \r\n-'()+,./:=?;!*#@\$_%"
    }

    //    [12] PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
    val pubidLiteral = run {
        PredictiveChoiceParser(
            SequenceParser(CharInParser('"'), ManyParser(pubidChar), CharInParser('"')),
            // PubidChar includes the apostrophe, so stop at the closing quote
            SequenceParser(CharInParser('\''), UntilParser(pubidChar, SingleCharParser { it == '\'' }), CharInParser('\'')),
        ).map { node ->
            val (_, _, manyNode) = node.inferCommonNode()
            manyNode.text
        }
    }

    // endregion

    // region Comments

    //    [15] Comment ::= '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'
    private val comment = run {
        val hyphen = SingleCodePointParser { it == '-'.code }
        // UntilParser stops at the first "--". The closing "-->" must follow it directly, so a
        // "--" anywhere inside the text makes the comment fail to parse. The stored text excludes
        // both delimiters.
        SequenceParser(
            LiteralTokenParser("<!--"),
            UntilParser(char, SequenceParser(hyphen, hyphen)),
            LiteralTokenParser("-->"),
        ).xmlMapValueWithSourceRange { node, sourceRange ->
            val (_, _, commentTextNode) = node
            XmlComment(commentTextNode.text, sourceRange)
        }
    }

    // endregion

    // region Processing Instructions

    //    [17] PITarget ::= Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
    private val piTarget = name.map { node ->
        val name = node.value
        // Any case mix of exactly "xml" is rejected, such as "XmL". Longer targets such as
        // "xml-stylesheet" still pass.
        require(name.lowercase() != "xml")
        name
    }

    //    [16] PI ::= '<?' PITarget (S (Char* - (Char* '?>' Char*)))? '?>'
    private val pi = run {
        SequenceParser(
            LiteralTokenParser("<?"),
            piTarget,
            MaybeParser(SequenceParser(S, UntilParser(char, LiteralTokenParser("?>")))),
            LiteralTokenParser("?>"),
        ).xmlMapValue { node ->
            val (_, _, targetNode, maybeInstructionsNode) = node
            val target = targetNode.value
            // This is null when no whitespace follows the target, as in "<?t?>". Otherwise the
            // text is trimmed, so "<?t a ?>" gives "a" and "<?t ?>" gives "".
            val instructions = maybeInstructionsNode.node?.let { instructionsSequence ->
                val (_, _, instructionsNode) = instructionsSequence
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
    private val cdataSection = run {
        SequenceParser(
            LiteralTokenParser("<![CDATA["),
            UntilParser(char, LiteralTokenParser("]]>")),
            LiteralTokenParser("]]>"),
        ).map { node ->
            val (_, _, dataNode) = node
            XmlCDATASection(dataNode.text)
        }
    }

    // endregion

    // region Prolog

    //    [24] VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"')
    private val versionInfo =
        SequenceParser(S, LiteralTokenParser("version"), Eq, versionNum).xmlMapValue { node ->
            val (_, _, _, _, versionNumNode) = node
            // "1.0" splits into major 1 and minor 0. Only pairs listed in XmlVersion are accepted.
            val list = versionNumNode.text.split(".").map { it.toInt() }
            val major = list[0]
            val minor = list[1]
            val version = XmlVersion.entries.find { it.major == major && it.minor == minor }
            // An unknown pair such as "1.5" is reported with the raw text and its source range.
            failFatalIf(version == null) { sourceRange ->
                WellFormednessViolation.UnrecognizedVersion(versionNumNode.text, sourceRange)
            }
            version
        }

    //    [32] SDDecl ::= S 'standalone' Eq (("'" ('yes' | 'no') "'") | ('"' ('yes' | 'no') '"'))
    val sdDecl = SequenceParser(
        S,
        LiteralTokenParser("standalone"),
        Eq,
        PredictiveChoiceParser(LiteralTokenParser("yes"), LiteralTokenParser("no")),
    ).map { node ->
        val (_, _, _, _, yesOrNoNode) = node
        // This yields true for "yes" and false for "no".
        yesOrNoNode.text == "yes"
    }

    // endregion

    // region Attributes

    //    [41] Attribute ::= Name Eq AttValue
    val attribute = run {
        // The source range covers the whole name=value pair, not just the value.
        SequenceParser(name, Eq, attValue).xmlMapValueWithSourceRange { node, sourceRange ->
            val (_, nameNode, _, valueNode) = node
            val name = nameNode.value
            val value = valueNode.value
            XmlAttribute(name, value, sourceRange)
        }
    }

    // endregion

    // region References

    //    [66] CharRef ::= '&#' [0-9]+ ';' | '&#x' [0-9a-fA-F]+ ';'
    val charRef = run {
        // Both letter cases are accepted, so "&#xAb;" and "&#xaB;" are equal.
        val hexDigit = CharInParser(*"0123456789abcdefABCDEF".toCharArray())
        // The "&#x" form comes first because "&#" is a prefix of it. For example, "&#x41;" gives
        // 0x41 = 65, and "&#65;" also gives 65.
        PredictiveChoiceParser(
            SequenceParser(LiteralTokenParser("&#x"), AtLeastParser(hexDigit, 1), LiteralTokenParser(";"))
                .map { node ->
                    val (_, _, codePointNode) = node
                    XmlCharRef.replacementTextOf(codePointNode.text.toInt(16))
                },
            SequenceParser(LiteralTokenParser("&#"), AtLeastParser(DigitParser(), 1), LiteralTokenParser(";"))
                .map { node ->
                    val (_, _, codePointNode) = node
                    XmlCharRef.replacementTextOf(codePointNode.text.toInt(10))
                },
        ).map { node -> node.inferCommonValue() }
    }

    // endregion

    // region Entity Declarations

    //    [75] ExternalID ::= 'SYSTEM' S SystemLiteral | 'PUBLIC' S PubidLiteral S SystemLiteral
    val externalID = run {
        PredictiveChoiceParser(
            SequenceParser(LiteralTokenParser("SYSTEM"), S, systemLiteral).map { node ->
                val (_, _, systemIdentifierNode) = node
                XmlIdentifier.External(systemIdentifierNode.text)
            },
            SequenceParser(LiteralTokenParser("PUBLIC"), S, pubidLiteral, S, systemLiteral).map { node ->
                val (_, _, publicIdentifierNode, _, systemLiteralNode) = node
                // The system literal is passed first and the public identifier second, which is
                // the reverse of their order in the source.
                XmlIdentifier.External(systemLiteralNode.text, publicIdentifierNode.text)
            },
        ).map { it.inferCommonValue() }
    }

    //    [76] NDataDecl ::= S 'NDATA' S Name
    val generalEntityNotationRef = run {
        SequenceParser(S, LiteralTokenParser("NDATA"), S, name).map { node ->
            val (_, _, _, _, nameNode) = node
            nameNode.value
        }
    }

    //    [70] EntityDecl ::= GEDecl | PEDecl
    //    [71] GEDecl ::= '<!ENTITY' S Name S EntityDef S? '>'
    //    [72] PEDecl ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
    //    [73] EntityDef ::= EntityValue | (ExternalID NDataDecl?)
    //    [74] PEDef ::= EntityValue | ExternalID
    val entityDecl = run {
        // The externalID branch is listed first. It starts with "SYSTEM" or "PUBLIC", while
        // entityValue starts with a quote.
        val generalEntityDecl = run {
            SequenceParser(
                name,
                S,
                PredictiveChoiceParser(
                    SequenceParser(externalID, MaybeParser(generalEntityNotationRef)),
                    entityValue,
                ),
                MaybeParser(S),
                LiteralTokenParser(">"),
            ).xmlMapValue { node ->
                val (_, nameNode, _, internalOrExternalNode) = node
                val name = nameNode.value
                val decl: XmlGeneralEntityDecl = when (internalOrExternalNode) {
                    is Choice2Node.Option1 -> {
                        val (_, externalIdNode, maybeNotationRefNode) = internalOrExternalNode.node
                        val externalId = externalIdNode.value
                        val notationRef = maybeNotationRefNode.node?.value
                        // An NDATA part turns an external general entity into an unparsed one that
                        // carries the notation name.
                        if (notationRef == null) {
                            XmlGeneralEntityDecl.External(name, externalId)
                        } else {
                            XmlGeneralEntityDecl.ExternalUnparsed(name, externalId, notationRef)
                        }
                    }

                    is Choice2Node.Option2 -> {
                        val value = internalOrExternalNode.node.value
                        XmlGeneralEntityDecl.Internal(name, value)
                    }
                }
                decl
            }
        }

        // Unlike general entities, parameter entities take no NDATA part. The '%' must be followed
        // by whitespace before the name.
        val parameterEntityDecl = run {
            SequenceParser(
                LiteralTokenParser("%"),
                S,
                name,
                S,
                PredictiveChoiceParser(externalID, entityValue),
                MaybeParser(S),
                LiteralTokenParser(">"),
            ).xmlMapValue { node ->
                val (_, _, _, nameNode, _, internalOrExternalNode) = node
                val name = nameNode.value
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

        // General declarations are tried first. A general name can never begin with '%' because
        // '%' is not a NameStartChar, so the first character decides between the two forms.
        SequenceParser(
            LiteralTokenParser("<!ENTITY"),
            S,
            PredictiveChoiceParser(generalEntityDecl, parameterEntityDecl).map { it.inferCommonValue() },
        ).map { node ->
            val (_, _, _, entityDeclNode) = node
            entityDeclNode.value
        }
    }

    // endregion

    // region Encoding Declaration

    //    [81] EncName ::= [A-Za-z] ([A-Za-z0-9._] | '-')*
    val encName = run {
        // Encoding names are ASCII only, and the first character must be a letter.
        val encNameStartChar = SingleCharParser { it in 'A'..'Z' || it in 'a'..'z' }
        val encNameChar = SingleCharParser {
            encNameStartChar.isValidChar(it) ||
                    it in '0'..'9' ||
                    it == '.' ||
                    it == '_' ||
                    it == '-'
        }
        // The mapped text includes the start character, so "UTF-8" comes back whole.
        SequenceParser(encNameStartChar, ManyParser(encNameChar)).map { node -> node.text }
    }

    // endregion

}
