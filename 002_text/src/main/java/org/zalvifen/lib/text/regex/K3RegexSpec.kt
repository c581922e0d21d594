package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.chars.BaseCharParser
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.DigitParser
import com.copperleaf.kudzu.parser.chars.HexDigitParser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice4Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.BetweenTimesParser
import com.copperleaf.kudzu.parser.many.SeparatedByParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser

import java.util.NoSuchElementException

import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.text.K3String
import org.zalvifen.lib.text.variable.K3VariableId
import org.zalvifen.lib.xml.XmlSpec

object K3RegexSpec {

  val nmtoken: AtLeastParser<CodePointNode> = XmlSpec.nmtoken

  val alpha: MappedParser<CharNode, Int> =
    object : BaseCharParser(
      { it in 'a'..'z' || it in 'A'..'Z' },
      { "must be a letter or digit" }
    ) {}
      .map { _, t -> t.char.code }

  val digit: MappedParser<CharNode, Int> =
    DigitParser().map { _, t -> t.char.code }

  val hexDigit = HexDigitParser()

  /**
   * inferCommonValue collapses whichever of the three alternatives matched into its Int code
   * point, e.g. "_" yields 95.
   */
  val idchar: MappedParser<Choice3Node<ValueNode<Int>, ValueNode<Int>, ValueNode<Int>>, Int> =
    Choice3Parser(
      alpha,
      digit,
      LiteralTokenParser("_").map { _, t -> t.text.first().code },
      ChoiceStrategy.Predictive
    ).map { _, t -> inferCommonValue(t) }

  val asciiPunct: MappedParser<CodePointNode, Int> =
    SingleCodePointParser {
      it in 0x21..0x23 || it in 0x25..0x27 || it == 0x2C || it == 0x2F ||
        it in 0x3B..0x3E || it == 0x5F || it == 0x60 ||
        it in 0x7E..0x7F
    }
      .map { _, t -> t.codePoint }

  // Any code point from 0x7E upwards, excluding the surrogate range
  val nonAscii: MappedParser<CodePointNode, Int> =
    SingleCodePointParser {
      it in 0x7E..0xD7FF || it in 0xE000..0x10FFFF
    }
      .map { _, t -> t.codePoint }

  /**
   * Besides ASCII space, tab, CR and LF, the ideographic space U+3000 also counts; each match
   * yields its char code.
   */
  val ws: MappedParser<CharNode, Int> =
    CharInParser(charArrayOf(' ', '\u3000', '\t', '\r', '\n')).map { _, t -> t.char.code }

  /**
   * Reads one to six hex digits and parses the text as base 16, e.g. "1F600" yields 128512.
   */
  val codepointHex: MappedParser<ManyNode<CharNode>, Int> =
    BetweenTimesParser(hexDigit, 1, 6).map { _, t -> t.text.toInt(16) }

  /**
   * Hex values separated by single spaces, e.g. "41 42" yields [65, 66]; the separator nodes are
   * dropped and only the values are kept.
   */
  val codepointsHex: MappedParser<ManyNode<ValueNode<Int>>, List<Int>> =
    SeparatedByParser(
      codepointHex,
      LiteralTokenParser(" ")
    ).map { _, t -> t.nodeList.map { it.value } }

  val escapedCodepoint: MappedParser<Sequence4Node<TextNode, TextNode, ValueNode<Int>, TextNode>, Int> =
    Sequence4Parser(
      LiteralTokenParser("\\u"),
      LiteralTokenParser("{"),
      codepointHex,
      LiteralTokenParser("}"),
    ).map { _, t -> t.node3.value }

  /**
   * Left unmapped, so callers receive the whole sequence node and read the code point list from
   * node3.
   */
  val escapedCodepoints: Parser<Sequence4Node<TextNode, TextNode, ValueNode<List<Int>>, TextNode>> =
    Sequence4Parser(
      LiteralTokenParser("\\u"),
      LiteralTokenParser("{"),
      codepointsHex,
      LiteralTokenParser("}"),
    )

  /**
   * Whitespace is not among these alternatives, so ws has to be handled by whatever parser uses
   * contentChar.
   */
  val contentChar: MappedParser<Choice4Node<ValueNode<Int>, ValueNode<Int>, ValueNode<Int>, ValueNode<Int>>, Int> =
    Choice4Parser(
      asciiPunct,
      alpha,
      digit,
      nonAscii,
      ChoiceStrategy.Predictive
    ).map { _, p -> inferCommonValue(p) }

  /**
   * At least one idchar is required; the code points are appended in order to one StringBuilder,
   * so "a_1" becomes the id "a_1".
   */
  val varId: MappedParser<ManyNode<ValueNode<Int>>, K3VariableId> =
    AtLeastParser(idchar, 1).map { _, t ->
      K3VariableId(
        t.nodeList.fold(StringBuilder()) { s, c ->
          s.appendCodePoint(c.value)
        }.toString()
      )
    }

  /**
   * ${name} is replaced at parse time by the string the resolver returns, not kept as a reference.
   */
  val stringVariable: MappedParser<Sequence3Node<TextNode, ValueNode<K3VariableId>, TextNode>, K3String> =
    Sequence3Parser(
      LiteralTokenParser("\${"),
      varId,
      LiteralTokenParser("}")
    ).map { p, t ->
      val (_, _, varIdNode) = t
      // The variable resolver is only reachable through the parse context, which is why this map
      // uses the context argument.
      val ctx = p.inferRegexParserCtx()
      val id = varIdNode.value
      try {
        ctx.variableResolver.resolveStringById(id)
      } catch (e: NoSuchElementException) {
        throw K3RegexParserError(NoSuchStringVar(id))
      }
    }
}
