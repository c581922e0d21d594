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
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.UntilParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import kotlin.Pair
import kotlin.Triple
import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.parser.SingleCharParser

// Shared parser definitions for XML names, characters, whitespace and the
// document, prolog and declaration grammars.
internal object XmlSpec {
    /**
     * LazyParser lets rules such as element, content and the DTD declarations refer to one another
     * before their grammars are bound, so recursive nesting can be parsed.
     */
    private val document = LazyParser<ValueNode<XmlDocument>>()
    /**
     * Matches one Unicode code point rather than one Char, so a surrogate pair counts as a single
     * character.
     */
    private val char = SingleCodePointParser(::charLambda0)
    /**
     * Both whitespace parsers share one type; the required one fails on empty input, the optional
     * one accepts it.
     */
    private val wsRequired = XmlWhitespaceParser(whitespaceOptional = false)
    private val wsOptional = XmlWhitespaceParser(whitespaceOptional = true)
    private val nameStartChar = SingleCodePointParser(::nameStartCharLambda0)
    private val nameChar = SingleCodePointParser(::nameCharLambda0)
    private val name: MappedParser<Sequence2Node<CodePointNode, ManyNode<CodePointNode>>, String>
    /**
     * Unlike name, every character here may be a nameChar, with at least one required.
     */
    private val nmtoken: AtLeastParser<CodePointNode>
    /**
     * A first token followed by any number of separator-and-token pairs.
     */
    private val nmtokens: Parser<Sequence2Node<ManyNode<CodePointNode>, ManyNode<Sequence2Node<CharNode, ManyNode<CodePointNode>>>>>
    private val entityValue: LazyParser<ValueNode<XmlEntityValue>>
    private val attValue: LazyParser<ValueNode<XmlAttributeValue>>
    private val systemLiteral: Parser<ValueNode<String>>
    /**
     * Works on single Chars, unlike the code-point parsers used for names.
     */
    private val pubidChar: SingleCharParser
    private val pubidLiteral: Parser<ValueNode<String>>
    /**
     * Consumes characters until its stop condition matches, so character data ends where markup
     * begins.
     */
    private val charData: UntilParser<CharNode>
    private val comment: Parser<ValueNode<XmlComment>>
    private val piTarget: MappedParser<ValueNode<String>, String>
    private val pi: Parser<ValueNode<XmlProcessingInstruction>>
    private val cdataSection: Parser<ValueNode<XmlCDATASection>>
    private val prolog: LazyParser<ValueNode<Pair<XmlMeta, XmlDoctypeDecl>>>
    private val xmlDecl: LazyParser<ValueNode<XmlMeta>>
    private val eq: Parser<Sequence3Node<TextNode, TextNode, TextNode>>
    private val versionNum: Parser<Sequence3Node<ManyNode<CharNode>, TextNode, ManyNode<CharNode>>>
    private val versionInfo: Parser<ValueNode<XmlVersion>>
    private val misc: Parser<Choice3Node<ValueNode<XmlComment>, ValueNode<XmlProcessingInstruction>, TextNode>>
    private val doctypedecl: LazyParser<ValueNode<XmlDoctypeDecl>>
    private val declSep: XmlWhitespaceParser
    private val intSubset: LazyParser<ValueNode<XmlDtd>>
    /**
     * Typed as Any because the declarations it accepts produce different value types.
     */
    private val markupdecl: LazyParser<ValueNode<Any>>
    private val extSubset: LazyParser<ValueNode<XmlDtd>>
    private val extSubsetDecl: LazyParser<ValueNode<XmlDtd>>
    /**
     * The two alternatives of the final choice are mapped to a single Boolean.
     */
    private val sdDecl: MappedParser<Sequence4Node<TextNode, TextNode, Sequence3Node<TextNode, TextNode, TextNode>, Choice2Node<TextNode, TextNode>>, Boolean>
    private val element: LazyParser<ValueNode<XmlElement>>
    private val content: LazyParser<ValueNode<XmlContent>>
    private val attribute: Parser<ValueNode<XmlAttribute>>
    private val elementdecl: LazyParser<ValueNode<XmlElementDecl>>
    private val contentspec: LazyParser<ValueNode<XmlContentSpec>>
    private val children: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>
    private val childParticle: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>
    private val choiceOrSeq: LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>
    private val mixed: LazyParser<ValueNode<XmlContentSpec.MIXED_CONTENT>>
    private val attlistDecl: LazyParser<ValueNode<List<XmlAttributeDecl>>>
    /**
     * Holds the attribute name, its declared type and its presence rule, in that order.
     */
    private val attDef: LazyParser<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>
    private val attType: LazyParser<ValueNode<XmlAttributeDecl.Type>>
    private val enumeratedType: LazyParser<ValueNode<XmlAttributeDecl.Type>>
    private val notationType: LazyParser<ValueNode<XmlAttributeDecl.Type.NOTATION>>
    private val enumeration: LazyParser<ValueNode<XmlAttributeDecl.Type.ENUMERATION>>
    private val defaultDecl: LazyParser<ValueNode<XmlAttributeDecl.Presence>>
    private val charRef: Parser<ValueNode<String>>
    private val externalID: Parser<ValueNode<XmlIdentifier.External>>
    private val generalEntityNotationRef: Parser<ValueNode<String>>
    private val entityDecl: Parser<ValueNode<XmlEntityDecl>>
    private val textDecl: LazyParser<ValueNode<XmlMeta>>
    private val encName: MappedParser<Sequence2Node<CharNode, ManyNode<CharNode>>, String>
    private val encodingDecl: Parser<ValueNode<XmlEncoding>>
    private val systemOrPublicIdentifier: Parser<ValueNode<XmlIdentifier>>
    private val notationDecl: Parser<ValueNode<XmlNotationDecl>>

}
