package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.UntilParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.parser.EntityKind
import org.zalvifen.lib.xml.parser.MaybeExpandEntityParser
import org.zalvifen.lib.xml.parser.SingleCharParser

object XmlSpec {
    /**
     * A LazyParser so that other rules can refer to it before its grammar is assigned.
     */
    internal val document: LazyParser<ValueNode<XmlDocument>> =
        LazyParser()

    /**
     * Accepts tab, LF, CR and the listed ranges only, so surrogate code points 0xD800..0xDFFF and
     * 0xFFFE/0xFFFF are rejected.
     */
    internal val char: SingleCodePointParser =
        SingleCodePointParser({ cp: Int ->
            cp == 0x9 || cp == 0xA || cp == 0xD ||
                cp in 0x20..0xD7FF || cp in 0xE000..0xFFFD || cp in 0x10000..0x10FFFF
        })

    /**
     * Must consume at least one whitespace character; use it where tokens would otherwise run
     * together.
     */
    internal val wsRequired: XmlWhitespaceParser =
        XmlWhitespaceParser(isOptional=false)

    /**
     * May match nothing, so it never causes a failure by itself.
     */
    internal val wsOptional: XmlWhitespaceParser =
        XmlWhitespaceParser(isOptional=true)

    /**
     * The gaps at 0xD7, 0xF7 and 0x37E are left out on purpose by the range bounds; extend a range
     * only if those code points should become legal.
     */
    internal val nameStartChar: SingleCodePointParser =
        SingleCodePointParser({ cp: Int ->
            cp == ':'.code || cp in 'A'.code..'Z'.code || cp == '_'.code || cp in 'a'.code..'z'.code ||
                cp in 0xC0..0xD6 || cp in 0xD8..0xF6 || cp in 0xF8..0x2FF || cp in 0x370..0x37D ||
                cp in 0x37F..0x1FFF || cp in 0x200C..0x200D || cp in 0x2070..0x218F || cp in 0x2C00..0x2FEF ||
                cp in 0x3001..0xD7FF || cp in 0xF900..0xFDCF || cp in 0xFDF0..0xFFFD || cp in 0x10000..0xEFFFF
        })

    /**
     * Same set as nameStartChar plus '-', '.', digits, 0xB7 and the two extra ranges, so "a1" is a
     * valid name but "1a" is not.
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
     * A nameStartChar followed by any number of nameChars, mapped to the joined String.
     */
    internal val name: MappedParser<Sequence2Node<CodePointNode, ManyNode<CodePointNode>>, String>

    /**
     * One or more nameChars with no start rule, so a token such as "123" is accepted here but not
     * by name.
     */
    val nmtoken: AtLeastParser<CodePointNode>

    internal val nmtokens: Parser<Sequence2Node<ManyNode<CodePointNode>, ManyNode<Sequence2Node<CharNode, ManyNode<CodePointNode>>>>>

    internal val entityValue: LazyParser<ValueNode<XmlEntityValue>>

    internal val attValue: LazyParser<ValueNode<XmlAttributeValue>>

    internal val systemLiteral: Parser<ValueNode<String>>

    internal val pubidChar: SingleCharParser

    internal val pubidLiteral: Parser<ValueNode<String>>

    internal val charData: UntilParser<CharNode>

    internal val comment: Parser<ValueNode<XmlComment>>

    internal val piTarget: MappedParser<ValueNode<String>, String>

    internal val pi: Parser<ValueNode<XmlProcessingInstruction>>

    internal val cdataSection: Parser<ValueNode<XmlCDATASection>>

    /**
     * Yields the XML declaration and the doctype declaration as one pair.
     */
    internal val prolog: LazyParser<ValueNode<Pair<XmlMeta, XmlDoctypeDecl>>>

    internal val xmlDecl: LazyParser<ValueNode<XmlMeta>>

    internal val eq: Parser<Sequence3Node<TextNode, TextNode, TextNode>>

    internal val versionNum: Parser<Sequence3Node<ManyNode<CharNode>, TextNode, ManyNode<CharNode>>>

    internal val versionInfo: Parser<ValueNode<XmlVersion>>

    internal val misc: Parser<Choice3Node<ValueNode<XmlComment>, ValueNode<XmlProcessingInstruction>, TextNode>>

    internal val doctypedecl: LazyParser<ValueNode<XmlDoctypeDecl>>

    internal val declSep: XmlWhitespaceParser

    internal val intSubset: LazyParser<ValueNode<XmlDtd>>

    internal val markupdecl: LazyParser<ValueNode<Any>>

    internal val extSubset: LazyParser<ValueNode<XmlDtd>>

    internal val extSubsetDecl: LazyParser<ValueNode<XmlDtd>>

    /**
     * Maps the standalone declaration to a Boolean.
     */
    internal val sdDecl: MappedParser<Sequence4Node<TextNode, TextNode, Sequence3Node<TextNode, TextNode, TextNode>, Choice2Node<TextNode, TextNode>>, Boolean>

    /**
     * element and content refer to each other, so both are lazy to allow the recursion.
     */
    internal val element: LazyParser<ValueNode<XmlElement>>

    internal val content: LazyParser<ValueNode<XmlContent>>

    internal val attribute: Parser<ValueNode<XmlAttribute>>

    internal val elementdecl: LazyParser<ValueNode<XmlElementDecl>>

    /**
     * contentspec, children, childParticle and choiceOrSeq are mutually recursive for nested
     * groups such as "((a|b),c)", so all of them are lazy.
     */
    internal val contentspec: LazyParser<ValueNode<XmlContentSpec>>

    internal val children: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val childParticle: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val choiceOrSeq: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>

    internal val mixed: LazyParser<ValueNode<XmlContentSpec.MIXED_CONTENT>>

    internal val attlistDecl: LazyParser<ValueNode<List<XmlAttributeDecl>>>

    /**
     * Yields each attribute definition as a triple of name, type and presence, which attlistDecl
     * collects into a list.
     */
    internal val attDef: LazyParser<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>

    internal val attType: LazyParser<ValueNode<XmlAttributeDecl.Type>>

    internal val enumeratedType: LazyParser<ValueNode<XmlAttributeDecl.Type>>

    internal val notationType: LazyParser<ValueNode<XmlAttributeDecl.Type.NOTATION>>

    internal val enumeration: LazyParser<ValueNode<XmlAttributeDecl.Type.ENUMERATION>>

    internal val defaultDecl: LazyParser<ValueNode<XmlAttributeDecl.Presence>>

    internal val charRef: Parser<ValueNode<String>>

    internal val externalID: Parser<ValueNode<XmlIdentifier.External>>

    internal val generalEntityNotationRef: Parser<ValueNode<String>>

    internal val entityDecl: Parser<ValueNode<XmlEntityDecl>>

    internal val textDecl: LazyParser<ValueNode<XmlMeta>>

    internal val encName: MappedParser<Sequence2Node<CharNode, ManyNode<CharNode>>, String>

    internal val encodingDecl: Parser<ValueNode<XmlEncoding>>

    internal val systemOrPublicIdentifier: Parser<ValueNode<XmlIdentifier>>

    internal val notationDecl: Parser<ValueNode<XmlNotationDecl>>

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
                kind = kindToExpand,
                nextParser = Choice3Parser(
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


    private fun charDataOf(
        text: String
    ): XmlContent.CharData {
        // String.all is true for empty input, so empty text counts as whitespace.
        return XmlContent.CharData(
            isWhitespace = text.all { ch: Char -> XmlSpec.wsOptional.isValidChar().invoke(-1, ch) },
            content = text
        )
    }

    /**
     * One or more particles, each preceded by [separatorToken], followed by the closing ")".
     */
    private fun tailParser(
        separatorToken: String
    ): Parser<Sequence2Node<ManyNode<Sequence4Node<TextNode, TextNode, ValueNode<XmlContentSpec.ELEMENT_CONTENT>, TextNode>>, TextNode>> {
        // The separator is fixed per call, so one group cannot mix separators: after "(a", the
        // input "|b)" matches with "|", but "|b,c)" fails.
        return Sequence2Parser(
            AtLeastParser(
                Sequence4Parser(
                    LiteralTokenParser(separatorToken),
                    XmlSpec.wsOptional,
                    //cp
                    MaybeExpandEntityParser(
                        kind = EntityKind.PARAMETER,
                        nextParser = XmlSpec.childParticle
                    ),
                    XmlSpec.wsOptional
                ),
                1
            ),
            LiteralTokenParser(")")
        )
    }
}
