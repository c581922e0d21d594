/*
 * Builds an XML 1.0 parser out of Kudzu parser combinators, one property per grammar production,
 * and maps each successful match into model objects such as XmlDocument, XmlElement, XmlDtd and
 * the entity and notation types. Terminal productions are built eagerly as property initializers.
 * Productions that recurse or are referenced before they can be built are declared as LazyParser
 * placeholders and only receive their definition inside the init block, so eager parsers can
 * capture a placeholder that is filled in afterwards. Parsing normally starts at document, which
 * runs prolog, then the root element, then trailing Misc items. Wherever a parameter or general
 * entity reference may appear, the inner parser is wrapped in MaybeExpandEntityParser with the
 * matching EntityKind.
 */
package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.choice.Choice6Node
import com.copperleaf.kudzu.node.choice.Choice9Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.chars.CharNotInParser
import com.copperleaf.kudzu.parser.chars.DigitParser
import com.copperleaf.kudzu.parser.chars.HexDigitParser
import com.copperleaf.kudzu.parser.choice.Choice2Parser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice4Parser
import com.copperleaf.kudzu.parser.choice.Choice5Parser
import com.copperleaf.kudzu.parser.choice.Choice6Parser
import com.copperleaf.kudzu.parser.choice.Choice9Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.ManyParser
import com.copperleaf.kudzu.parser.many.UntilParser
import com.copperleaf.kudzu.parser.maybe.MaybeParser
import com.copperleaf.kudzu.parser.predict.PredictionParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.sequence.Sequence5Parser
import com.copperleaf.kudzu.parser.sequence.Sequence6Parser
import com.copperleaf.kudzu.parser.sequence.Sequence7Parser
import com.copperleaf.kudzu.parser.sequence.Sequence8Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser
import kotlin.Pair
import kotlin.Triple
import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.SingleCodePointParser
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.parser.EntityKind
import org.zalvifen.lib.xml.parser.MaybeExpandEntityParser
import org.zalvifen.lib.xml.parser.SingleCharParser
import org.zalvifen.lib.xml.parser.XmlMappedContextParser
import org.zalvifen.lib.xml.parser.xmlMapValue
import org.zalvifen.lib.xml.parser.xmlMapValueWithSourceRange

/**
 * Kotlin runs the property initializers and the init block in textual order when the object is
 * first accessed, so every LazyParser has its definition before outside code can reach document or
 * any other member.
 */
object XmlSpec {
  // [1]   document ::= prolog element Misc*
  val document = LazyParser<ValueNode<XmlDocument>>()

  // [2]   Char    ::= [#x1-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF]
  // /* any Unicode character, excluding the surrogate blocks, FFFE, and FFFF. */
  private val char_ = SingleCodePointParser {
    // Three ranges together exclude 0x0, the surrogate block 0xD800..0xDFFF, and 0xFFFE and
    // 0xFFFF. For example, 0xD800 is above 0xD7FF and below 0xE000, so it fails every range and is
    // rejected.
    it in 0x1..0xD7FF || it in 0xE000..0xFFFD || it in 0x10000..0x10FFFF
  }

  // [3]   S       ::= (#x20 | #x9 | #xD | #xA)+
  val wsRequired = XmlWhitespaceParser(optional = false)
  /**
   * wsRequired backs the grammar's S, and wsOptional backs S?, for example on both sides of Eq and
   * before a closing '>'.
   */
  val wsOptional = XmlWhitespaceParser(optional = true)

  /**
   * Accepts one code point that may begin a Name. Digits, '.', '-' and 0xD7 fall between or
   * outside the listed ranges, so a name such as "1abc" fails here before nameChar is ever tried.
   */
  private val nameStartChar = SingleCodePointParser {
    // The code point is compared as UInt, so every range and literal below is written with the u
    // suffix or converted with toUInt() to match.
    when (it.toUInt()) {
      ':'.code.toUInt() -> true
      in 'A'.code.toUInt()..'Z'.code.toUInt() -> true
      '_'.code.toUInt() -> true
      in 'a'.code.toUInt()..'z'.code.toUInt() -> true
      in 0xC0u..0xD6u -> true
      in 0xD8u..0xF6u -> true
      in 0xF8u..0x2FFu -> true
      in 0x370u..0x37Du -> true
      in 0x37Fu..0x1FFFu -> true
      in 0x200Cu..0x200Du -> true
      in 0x2070u..0x218Fu -> true
      in 0x2C00u..0x2FEFu -> true
      in 0x3001u..0xD7FFu -> true
      in 0xF900u..0xFDCFu -> true
      in 0xFDF0u..0xFFFDu -> true
      in 0x10000u..0xeffffu -> true
      else -> false
    }
  }

  /**
   * Accepts any code point allowed after the first character of a Name: the start-character set
   * repeated inline, plus '.', '-', the digits and the three extra ranges listed first.
   */
  private val nameChar = SingleCodePointParser {
    // Branches are checked in order and the first match returns true. A code point that matches
    // none of them falls through to else and ends the ManyParser in name.
    when(it.toUInt()) {
      '.'.code.toUInt() -> true
      '-'.code.toUInt() -> true
      in '0'.code.toUInt()..'9'.code.toUInt() -> true
      // This single code point is allowed inside a name but not at its start, because
      // nameStartChar has no matching branch and its nearest range begins at 0xC0.
      0xB7u -> true
      in 0x0300u..0x036Fu -> true
      in 0x203Fu..0x2040u -> true
      '_'.code.toUInt(), ':'.code.toUInt(), in 'A'.code.toUInt()..'Z'.code.toUInt(),
      in 'a'.code.toUInt()..'z'.code.toUInt(),
      in 0xC0u..0xD6u,
      in 0xD8u..0xF6u,
      in 0xF8u..0x2FFu,
      in 0x370u..0x37Du,
      in 0x37Fu..0x1FFFu,
      in 0x200Cu..0x200Du,
      in 0x2070u..0x218Fu,
      in 0x2C00u..0x2FEFu,
      in 0x3001u..0xD7FFu,
      in 0xF900u..0xFDCFu,
      in 0xFDF0u..0xFFFDu,
      in 0x10000u..0xeffffu,
      -> true

      else -> false
    }
  }

  /**
   * Joins the start character's text with the text of every following name character into one
   * String. For "xml:lang=" the start is 'x', ManyParser collects "ml:lang" and stops at '=', so
   * the value is "xml:lang". A one-character name yields just that character, because ManyParser
   * also succeeds with zero matches.
   */
  val name = Sequence2Parser(nameStartChar, ManyParser(nameChar)).map { _, (st, rem) ->
    (st.valueString + rem.nodes.joinToString("") {
      // Each remaining node holds one code point, and valueString is its text, so characters
      // outside the Basic Multilingual Plane are kept whole.
      it.valueString
    })
  }

  // [7]   Nmtoken ::= (NameChar)+
  val nmtoken = AtLeastParser(nameChar, 1)

  // [8]   Nmtokens    ::= Nmtoken (#x20 Nmtoken)*
  val nmtokens: Parser<Sequence2Node<ManyNode<CodePointNode>, ManyNode<Sequence2Node<CharNode, ManyNode<CodePointNode>>>>> =
    Sequence2Parser(
      nmtoken,
      ManyParser(
        Sequence2Parser(CharInParser(' '), nmtoken)
      )
    )

  // [9]   EntityValue ::= '"' ([^%&"] | PEReference | Reference)* '"' // "
  // | "'" ([^%&'] | PEReference | Reference)* "'"	// '
  val entityValue = LazyParser<ValueNode<XmlEntityValue>>()

  // [10]   AttValue ::= '"' ([^<&"] | Reference)* '"' // "
  // | "'" ([^<&'] | Reference)* "'"	// '
  val attValue = LazyParser<ValueNode<XmlAttributeValue>>()

  // [11]   SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
  val systemLiteral: Parser<ValueNode<String>> = run {
    // Either quote style may enclose the literal, and inside it only the same quote is excluded,
    // so "it's" is accepted between double quotes.
    Choice2Parser(
      Sequence3Parser(
        LiteralTokenParser("\""),
        ManyParser(CharNotInParser('"')),
        LiteralTokenParser("\"")
      ),
      Sequence3Parser(
        LiteralTokenParser("'"),
        ManyParser(CharNotInParser('\'')),
        LiteralTokenParser("'")
      ),
      ChoiceStrategy.Predictive
    ).map { _, literal ->
      // the literal without its surrounding quotes
      literal.text.drop(1).dropLast(1)
    }
  }

  // [13]   PubidChar  ::= #x20 | #xD | #xA | [a-zA-Z0-9] | [-'()+,./:=?;!*#@$_%]
  val pubidChar = SingleCharParser {
    // Works on a single Char rather than a code point, so only characters from the listed ASCII
    // set can match.
    when(it.code.toUInt()) {
      ' '.code.toUInt() -> true
      // Carriage return, listed as #xD in production 13.
      0xDu -> true
      // Line feed, listed as #xA in production 13.
      0xAu -> true
      in 'a'.code.toUInt() .. 'z'.code.toUInt() -> true
      in 'A'.code.toUInt() .. 'Z'.code.toUInt() -> true
      in '0'.code.toUInt() .. '9'.code.toUInt() -> true
      '-'.code.toUInt() -> true
      '\''.code.toUInt() -> true
      '('.code.toUInt() -> true
      ')'.code.toUInt() -> true
      '+'.code.toUInt() -> true
      ','.code.toUInt() -> true
      '.'.code.toUInt() -> true
      '/'.code.toUInt() -> true
      ':'.code.toUInt() -> true
      '='.code.toUInt() -> true
      '?'.code.toUInt() -> true
      ';'.code.toUInt() -> true
      '!'.code.toUInt() -> true
      '*'.code.toUInt() -> true
      '#'.code.toUInt() -> true
      '@'.code.toUInt() -> true
      '$'.code.toUInt() -> true
      '_'.code.toUInt() -> true
      '%'.code.toUInt() -> true
      else -> false
    }
  }

  // [12]   PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
  val pubidLiteral: Parser<ValueNode<String>> = run {
    // Only the single-quoted form removes the apostrophe through exceptIf, because pubidChar
    // itself accepts '\''. The double-quoted form needs no exclusion, since pubidChar never
    // accepts '"'. Stripping the first and last characters of the match turns "'-//X//EN'" into
    // "-//X//EN", and an empty literal turns into the empty string.
    Choice2Parser(
      Sequence3Parser(
        LiteralTokenParser("\""),
        ManyParser(pubidChar),
        LiteralTokenParser("\"")
      ),
      Sequence3Parser(
        LiteralTokenParser("'"),
        ManyParser(pubidChar.exceptIf { it == '\'' }),
        LiteralTokenParser("'")
      ),
      ChoiceStrategy.Predictive
    ).map { _, literal ->
      literal.text.drop(1).dropLast(1)
    }
  }

  // [14]   CharData ::= [^<&]* - ([^<&]* ']]>' [^<&]*)
  val charData = UntilParser(
    MaybeExpandEntityParser(EntityKind.GENERAL, CharNotInParser('<', '&')),
    LiteralTokenParser("]]>")
  )

  // [15] Comment ::= '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'
  val comment: Parser<ValueNode<XmlComment>> = run {
    // The delimiters are kept as separate parser values because end is used twice: once as the
    // stop condition of the UntilParser and once to consume the closing "-->".
    val start = LiteralTokenParser("<!--")
    // Within the body, the UntilParser stops as soon as this token would match, so the first "-->"
    // always ends the comment.
    val end = LiteralTokenParser("-->")

    // char_ tests Int code points, so the dash is compared through '-'.code rather than as a Char.
    val commentChar = char_.exceptIf { it == '-'.code }

    // Each body item is either a dash followed by a non-dash character or a single non-dash
    // character. The two-character option comes first, so "a-b" matches as 'a' and then "-b". Two
    // dashes in a row that do not begin "-->" match neither option. The XmlComment gets body.text,
    // which excludes both delimiters, so "<!-- hi -->" gives " hi ", together with the source
    // range of the whole comment.
    Sequence3Parser(
      start,
      UntilParser(
        Choice2Parser(
          Sequence2Parser(LiteralTokenParser("-"), commentChar),
          commentChar,
          ChoiceStrategy.Predictive
        ),
        end
      ),
      end
    ).xmlMapValueWithSourceRange { _, (_, body, _), range ->
      XmlComment(body.text, range)
    }
  }

  // [16]   PI       ::= '<?' PITarget (S (Char* - (Char* '?>' Char*)))? '?>'
  // [17]   PITarget ::= Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
  val piTarget = name.map { _, target -> target.value }

  /**
   * Produces an XmlProcessingInstruction from its target and raw instruction text. For "<?style
   * a=1?>" the target is "style" and the text is "a=1". The whitespace that separates them is
   * required by wsRequired and is not part of the text.
   */
  val pi: Parser<ValueNode<XmlProcessingInstruction>> = run {
    // The optional part needs whitespace before the instruction, so "<?t?>" parses with no
    // instruction and the mapping substitutes "" for the missing node.
    Sequence4Parser(
      LiteralTokenParser("<?"),
      piTarget,
      MaybeParser(
        Sequence2Parser(wsRequired, UntilParser(char_, LiteralTokenParser("?>")))
      ),
      LiteralTokenParser("?>")
    ).xmlMapValue { _, (_, target, instruction, _) ->
      XmlProcessingInstruction(target.value, instruction.node?.node2?.text ?: "")
    }
  }

  // [18]   CDSect  ::= CDStart CData CDEnd
  // [19]   CDStart ::= '<![CDATA['
  // [20]   CData   ::= (Char* - (Char* ']]>' Char*))
  // [21]   CDEnd   ::= ']]>'
  val cdataSection: Parser<ValueNode<XmlCDATASection>> = run {
    // Unlike charData, the body of a CDATA section is not wrapped in MaybeExpandEntityParser, so
    // '&' and '<' inside it are ordinary characters.
    val start = LiteralTokenParser("<![CDATA[")
    // The same token ends the body scan and is then consumed, so the data stops at the first "]]>"
    // found.
    val end = LiteralTokenParser("]]>")

    // Collects any Char code point until "]]>" is next. An empty section "<![CDATA[]]>" yields
    // empty data.
    val text = UntilParser(char_, end)
    // Only the text between the delimiters becomes the value, and this mapping uses map rather
    // than xmlMapValueWithSourceRange, so no source range is attached.
    Sequence3Parser(start, text, end).map { _, (_, data, _) ->
      XmlCDATASection(data.text)
    }
  }

  // [22]   prolog       ::= XMLDecl? Misc* (doctypedecl Misc*)?
  val prolog = LazyParser<ValueNode<Pair<XmlMeta?, XmlDoctypeDecl?>>>()

  // [23]   XMLDecl      ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
  val xmlDecl = LazyParser<ValueNode<XmlMeta>>()

  // [25]   Eq          ::= S? '=' S?
  val eq: Parser<Sequence3Node<TextNode, TextNode, TextNode>> = Sequence3Parser(
    wsOptional,
    LiteralTokenParser("="),
    wsOptional
  )

  // [26]   VersionNum  ::= '1.' [0-9]+
  val versionNum: Parser<Sequence3Node<ManyNode<CharNode>, TextNode, ManyNode<CharNode>>> = Sequence3Parser(
    AtLeastParser(DigitParser(), 1),
    LiteralTokenParser("."),
    AtLeastParser(DigitParser(), 1)
  )

  // [24]   VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"')
  val versionInfo: Parser<ValueNode<XmlVersion>> = Sequence4Parser(
    wsRequired,
    LiteralTokenParser("version"),
    eq,
    QuoteWrappedByParser(versionNum)
  ).xmlMapValue { _, (_, _, _, version) ->
    XmlVersion(version.text)
  }

  // [27]   Misc        ::= Comment | PI | S
  val misc: Parser<Choice3Node<ValueNode<XmlComment>, ValueNode<XmlProcessingInstruction>, TextNode>> =
    Choice3Parser(comment, pi, wsRequired, ChoiceStrategy.Predictive)

  // [28]   doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' intSubset ']' S?)? '>'
  // [28a] DeclSep ::= PEReference | S // WFC: PE Between Declarations
  // [29]   markupdecl  ::= elementdecl | AttlistDecl | EntityDecl | NotationDecl | PI | Comment
  val doctypedecl = LazyParser<ValueNode<XmlDoctypeDecl>>()

  /**
   * Only the whitespace alternative of DeclSep is built here. Parameter entity references between
   * declarations are left to the MaybeExpandEntityParser wrappers in intSubset and extSubsetDecl.
   */
  val declSep = wsRequired
  /**
   * Filled in the init block, where each declaration becomes an entry of an XmlDtd and whitespace
   * separators are dropped.
   */
  val intSubset = LazyParser<ValueNode<XmlDtd>>()
  /**
   * Typed as Any because its six alternatives produce unrelated declaration types. In the init
   * block each alternative's value is unwrapped, and XmlDtd receives them as one mixed list.
   */
  val markupdecl = LazyParser<ValueNode<Any>>()

  // [31] extSubset ::= TextDecl? extSubsetDecl
  val extSubset = LazyParser<ValueNode<XmlDtd>>()

  // [30] extSubsetDecl ::= ( markupdecl | conditionalSect | DeclSep)*
  val extSubsetDecl = LazyParser<ValueNode<XmlDtd>>()

  // [32] SDDecl ::= S 'standalone' Eq ( ("'" ('yes' | 'no') "'")
  // | ('"' ('yes' | 'no') '"') )
  val sdDecl = Sequence4Parser(
    wsRequired,
    LiteralTokenParser("standalone"),
    eq,
    QuoteWrappedByParser(
      Choice2Parser(LiteralTokenParser("yes"), LiteralTokenParser("no"), ChoiceStrategy.Predictive)
    )
  ).map { _, (_, _, _, standalone) ->
    standalone.text == "yes"
  }

  // [39] element ::= EmptyElemTag | STag content ETag
  val element = LazyParser<ValueNode<XmlElement>>()
  /**
   * A placeholder is needed because element and content refer to each other: content contains
   * nested elements, and an element with a start tag contains content.
   */
  val content = LazyParser<ValueNode<XmlContent>>()

  // [41] Attribute    ::= Name Eq AttValue
  val attribute: Parser<ValueNode<XmlAttribute>> = run {
    Sequence3Parser(name, eq, attValue).xmlMapValueWithSourceRange { _, (attributeName, _, value), range ->
      XmlAttribute(attributeName.value, value.value, range)
    }
  }

  // [45]   elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
  // [46] contentspec ::= 'EMPTY' | 'ANY' | Mixed | children /* Deterministic */
  // [47] children    ::= (choice | seq) ('?' | '*' | '+')?
  // [48] cp ::= (Name | choice | seq) ('?' | '*' | '+')?
  // [49] choice ::= '(' S? cp ( S? '|' S? cp )+ S? ')' /* Deterministic */
  // [50] seq    ::= '(' S? cp ( S? ',' S? cp )* S? ')' /* Deterministic */
  // [51] Mixed ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*' | '(' S? '#PCDATA' S? ')'
  val elementdecl = LazyParser<ValueNode<XmlElementDecl>>()

  /**
   * Chooses among EMPTY, ANY, mixed and children in that order. In the init block each option is
   * unwrapped to the shared XmlContentSpec type.
   */
  val contentspec = LazyParser<ValueNode<XmlContentSpec>>()
  /**
   * The top-level element content: a parenthesised choice or seq with an optional quantifier,
   * built from choiceOrSeq.
   */
  val children = LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>()
  /**
   * The cp production: either a bare Name or a nested choiceOrSeq, each with its own optional
   * quantifier.
   */
  val childParticle = LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>()
  /**
   * One parser serves both choice and seq because both begin with '(' and a first cp. The
   * separator after the first cp decides which structure is built.
   */
  val choiceOrSeq = LazyParser<ValueNode<XmlContentSpec.ELEMENT_CONTENT>>()
  /**
   * Recognised before children in contentspec by looking ahead for '(' followed by '#'. Only the
   * names listed after "#PCDATA" are kept.
   */
  val mixed = LazyParser<ValueNode<XmlContentSpec.MIXED_CONTENT>>()

  // [52]   AttlistDecl      ::= '<!ATTLIST' S Name AttDef* S? '>'
  // [53]   AttDef           ::= S Name S AttType S DefaultDecl
  // [54]   AttType          ::= StringType | TokenizedType | EnumeratedType
  // [55]   StringType       ::= 'CDATA'
  // [56]   TokenizedType    ::= 'ID' // VC: ID
  // | 'IDREF' // VC: IDREF
  // | 'IDREFS' // VC: IDREF
  // | 'ENTITY' // VC: Entity Name
  // | 'ENTITIES' // VC: Entity Name
  // | 'NMTOKEN' // VC: Name Token
  // | 'NMTOKENS' // VC: Name Token
  // [57]    EnumeratedType    ::= NotationType | Enumeration
  // [58]    NotationType      ::= 'NOTATION' S '(' S? Name (S? '|' S? Name)* S? ')'
  // [59]    Enumeration       ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
  // [60]   DefaultDecl      ::= '#REQUIRED' | '#IMPLIED' | (('#FIXED' S)? AttValue)
  val attlistDecl = LazyParser<ValueNode<List<XmlAttributeDecl>>>()
  /**
   * Yields the attribute name, type and presence of one AttDef. attlistDecl later pairs each
   * triple with the element name to build an XmlAttributeDecl.
   */
  val attDef = LazyParser<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>()
  /**
   * The nine alternatives are filled in the init block. The longer keywords IDREFS, ENTITIES and
   * NMTOKENS are listed before their shorter prefixes, so for example "IDREFS" is not taken as
   * "ID" with "REFS" left over.
   */
  val attType = LazyParser<ValueNode<XmlAttributeDecl.Type>>()
  /**
   * Splits into NOTATION lists and plain enumerations. notationType is tried first because it
   * begins with the keyword, while an enumeration begins directly with '('.
   */
  val enumeratedType = LazyParser<ValueNode<XmlAttributeDecl.Type.EnumerationKind>>()
  /**
   * Collects one or more names between parentheses, separated by '|'. For example "NOTATION (gif |
   * png)" yields ["gif", "png"].
   */
  val notationType = LazyParser<ValueNode<XmlAttributeDecl.Type.EnumerationKind.NOTATION>>()
  /**
   * Keeps each token's raw matched text, so "(yes|no)" yields ["yes", "no"].
   */
  val enumeration = LazyParser<ValueNode<XmlAttributeDecl.Type.EnumerationKind.ENUMERATION>>()
  /**
   * A leading '#' selects REQUIRED, IMPLIED or FIXED with a value; a bare attribute value becomes
   * DEFAULT.
   */
  val defaultDecl = LazyParser<ValueNode<XmlAttributeDecl.Presence>>()

  // [66] CharRef ::= '&#' [0-9]+ ';'
  // | '&#x' [0-9a-fA-F]+ ';'
  val charRef = run {
    // "&#x", one or more hex digits and ';'. The value is the full matched text including the
    // delimiters.
    val hexadecimal = Sequence3Parser(
      LiteralTokenParser("&#x"),
      AtLeastParser(HexDigitParser(), 1),
      LiteralTokenParser(";")
    ).map { _, reference -> reference.text }

    // The "&#" literal here also matches the start of a hexadecimal reference, which is why
    // hexadecimal is listed first in the choice below.
    val decimal = Sequence3Parser(
      LiteralTokenParser("&#"),
      AtLeastParser(DigitParser(), 1),
      LiteralTokenParser(";")
    ).map { _, reference -> reference.text }

    // Both branches begin with "&#". The value is the matched reference text unchanged, e.g.
    // "&#x41;" or "&#65;", and no code point is computed here.
    Choice2Parser(hexadecimal, decimal, ChoiceStrategy.Predictive).map { _, reference ->
      when (reference) {
        is Choice2Node.Option1 -> reference.node.value
        is Choice2Node.Option2 -> reference.node.value
      }
    }
  }

  // [75]   ExternalID  ::= 'SYSTEM' S SystemLiteral
  // | 'PUBLIC' S PubidLiteral S SystemLiteral
  val externalID = run {
    // Both alternatives map to an XmlExternalID, so the final map only unwraps whichever option
    // matched. After PUBLIC, both the public literal and the system literal are required, each
    // preceded by whitespace. For example, PUBLIC "-//A//EN" "a.dtd" becomes PublicID("-//A//EN",
    // "a.dtd").
    Choice2Parser(
      Sequence3Parser(
        LiteralTokenParser("SYSTEM"),
        wsRequired,
        systemLiteral
      ).map { _, (_, _, systemId) ->
        XmlExternalID.SystemID(systemId.value)
      },
      Sequence5Parser(
        LiteralTokenParser("PUBLIC"),
        wsRequired,
        pubidLiteral,
        wsRequired,
        systemLiteral
      ).map { _, (_, _, publicId, _, systemId) ->
        XmlExternalID.PublicID(publicId.value, systemId.value)
      },
      ChoiceStrategy.Predictive
    ).map { _, id ->
      when (id) {
        is Choice2Node.Option1 -> id.node.value
        is Choice2Node.Option2 -> id.node.value
      }
    }
  }

  // [76]   NDataDecl ::= S 'NDATA' S Name
  val generalEntityNotationRef = run {
    // Yields a TypeNotationReference holding the notation name. generalEntityDecl wraps it in
    // MaybeParser, so an external general entity without NDATA gets a null reference.
    Sequence4Parser(
      wsRequired,
      LiteralTokenParser("NDATA"),
      wsRequired,
      name
    ).map { _, (_, _, _, notationName) ->
      XmlGeneralEntity.TypeNotationReference(notationName.value)
    }
  }

  // [70]   EntityDecl ::= GEDecl | PEDecl
  // [71]   GEDecl     ::= '<!ENTITY' S Name S EntityDef S? '>'
  // [72]     PEDecl    ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
  // [73]   EntityDef  ::= EntityValue | (ExternalID NDataDecl?)
  // [74]   PEDef      ::= EntityValue | ExternalID
  val entityDecl = run {
    // Starts at the entity name, because "<!ENTITY" and the following whitespace have already been
    // consumed by the outer sequence. An external ID is tried before a quoted entity value, and
    // they can be told apart by their first character: 'S' or 'P' against a quote.
    val generalEntityDecl = run {
      // Five parts: name, whitespace, definition, optional whitespace and the closing '>'. Only
      // the name and the definition reach the result.
      Sequence5Parser(
        name,
        wsRequired,
        Choice2Parser(
          Sequence2Parser(externalID, MaybeParser(generalEntityNotationRef)),
          entityValue,
          ChoiceStrategy.Predictive
        ),
        wsOptional,
        LiteralTokenParser(">")
      ).xmlMapValue { _, (nameValue, _, definitionValue, _, _) ->
        when (definitionValue) {
          is Choice2Node.Option1 -> {
            // Destructures the matched pair into the external ID node and the optional NDATA node.
            val (externalId, typeRef) = definitionValue.node
            // typeRef.node is null when no NDATA part was present, so the entity's notation
            // reference becomes null in that case.
            XmlGeneralEntity.ExternalGeneralEntity(
              nameValue.value,
              externalId.value,
              typeRef.node?.value
            )
          }
          is Choice2Node.Option2 -> XmlGeneralEntity.InternalGeneralEntity(
            nameValue.value, definitionValue.node.value
          )
        }
      }
    }

    // Matches the '%' form of an entity declaration. Unlike general entities, an external
    // parameter entity accepts no NDATA part.
    val parameterEntityDecl = run {
      // The '%' must be followed by whitespace before the name, so "% name" matches while "%name"
      // fails the wsRequired step.
      Sequence7Parser(
        LiteralTokenParser("%"),
        wsRequired,
        name,
        wsRequired,
        Choice2Parser(externalID, entityValue, ChoiceStrategy.Predictive),
        wsOptional,
        LiteralTokenParser(">")
      ).xmlMapValue { _, (_, _, nameValue, _, definitionValue, _, _) ->
        when (definitionValue) {
          is Choice2Node.Option1 -> XmlParameterEntity.ExternalParameterEntity(
            nameValue.value,
            definitionValue.node.value
          )
          is Choice2Node.Option2 -> XmlParameterEntity.InternalParameterEntity(
            nameValue.value, definitionValue.node.value
          )
        }
      }
    }

    // The parameter-entity option comes first. It begins with '%', which nameStartChar never
    // accepts, so it cannot overlap with a general declaration that begins with a name. The result
    // is wrapped as ParameterEntity or GeneralEntity, and the final map returns only that
    // XmlEntity.
    Sequence3Parser(
      LiteralTokenParser("<!ENTITY"),
      wsRequired,
      Choice2Parser(parameterEntityDecl, generalEntityDecl, ChoiceStrategy.Predictive).map { _, entity ->
        when (entity) {
          is Choice2Node.Option1 -> XmlEntity.ParameterEntity(entity.node.value)
          is Choice2Node.Option2 -> XmlEntity.GeneralEntity(entity.node.value)
        }
      }
    ).map { _, (_, _, entity) -> entity.value }
  }

  // [77]   TextDecl   ::= '<?xml' VersionInfo? EncodingDecl S? '?>'
  val textDecl = LazyParser<ValueNode<XmlTextDecl>>()

  // [81]   EncName    ::= [A-Za-z] ([A-Za-z0-9._] | '-')*
  val encName = run {
    // An encoding name must start with an ASCII letter, so a value starting with a digit fails
    // here.
    val encNameStartChar = SingleCharParser { it in 'a'..'z' || it in 'A'..'Z' }

    // Reuses the start predicate for letters and adds digits, '.', '_' and '-'.
    val encNameChar = SingleCharParser {
      // predicate is called directly, so the letter rule is defined only once.
      encNameStartChar.predicate(it) ||
          it in '0'..'9' ||
          it == '.' ||
          it == '_' ||
          it == '-'
    }

    // Returns the whole matched text. For "UTF-8" the start letter is 'U' and the rest is "TF-8",
    // joined as "UTF-8".
    Sequence2Parser(encNameStartChar, ManyParser(encNameChar)).map { _, encoding ->
      encoding.text
    }
  }

  // [80] EncodingDecl ::= S 'encoding' Eq ('"' EncName '"' | "'" EncName "'" )
  val encodingDecl = Sequence4Parser(
    wsRequired,
    LiteralTokenParser("encoding"),
    eq,
    QuoteWrappedByParser(encName)
  ).xmlMapValue { _, (_, _, _, encoding) -> XmlEncodingDecl(encoding.value) }

  // [83]   PublicID   ::= 'PUBLIC' S PubidLiteral
  // [82]   NotationDecl ::= '<!NOTATION' S Name S (ExternalID | PublicID) S? '>'
  val systemOrPublicIdentifier = run {
    // Like externalID, but the system literal after PUBLIC is optional, as NotationDecl also
    // accepts a PublicID alone. The inner MaybeParser includes its own leading whitespace, so
    // PUBLIC "x" followed directly by '>' still parses.
    Choice2Parser(
      Sequence3Parser(
        LiteralTokenParser("SYSTEM"),
        wsRequired,
        systemLiteral
      ).map { _, (_, _, systemId) ->
        XmlExternalID.SystemID(systemId.value)
      },
      Sequence4Parser(
        LiteralTokenParser("PUBLIC"),
        wsRequired,
        pubidLiteral,
        MaybeParser(
          Sequence2Parser(wsRequired, systemLiteral).map { _, (_, systemLiteralValue) ->
            systemLiteralValue.value
          }
        )
      ).map { _, (_, _, subj, otherNullableExtra) ->
        otherNullableExtra.node?.let {
          // With a system literal present, the two-argument PublicID is built. The elvis branch
          // falls back to the one-argument constructor when only the public literal was given.
          XmlExternalID.PublicID(subj.value, it.value)
        } ?: XmlExternalID.PublicID(subj.value)
      },
      ChoiceStrategy.Predictive
    ).map { _, id ->
      when (id) {
        is Choice2Node.Option1 -> id.node.value
        is Choice2Node.Option2 -> id.node.value
      }
    }
  }

  /**
   * Builds an XmlNotationDecl from the notation name and the identifier from
   * systemOrPublicIdentifier. Whitespace before the closing '>' is optional, while whitespace
   * after the keyword and after the name is required.
   */
  val notationDecl = run {
    Sequence7Parser(
      LiteralTokenParser("<!NOTATION"),
      wsRequired,
      name,
      wsRequired,
      systemOrPublicIdentifier,
      wsOptional,
      LiteralTokenParser(">")
    ).xmlMapValue { _, (_, _, notationName, _, identifier, _, _) ->
      XmlNotationDecl(notationName.value, identifier.value)
    }
  }

  /**
   * Fills every LazyParser declared above through uses, including the recursive element and
   * content pair and the DTD productions. Local helpers live only here: XmlValueParser builds the
   * two quoted forms of entity and attribute values, endTag yields the closing tag name,
   * quantifier maps '?', '*', '+' or nothing to a Quantifier, and TailParser builds the separator
   * list of choice and seq. An element either ends with "/>", which gives null content, or reads
   * content up to an endTag. Attributes are each preceded by PredictionParser over whitespace plus
   * attribute, so whitespace before '>' is left for wsOptional.
   */
  init {
    // [1] document
    document.uses(
      Sequence3Parser(prolog, element, ManyParser(misc)).xmlMapValue { _, (prologNode, rootElement, _) ->
        XmlDocument(prologNode.value, rootElement.value)
      }
    )

    // a quoted value whose characters may be entity references of the given kind
    fun XmlValueParser(allowedChar: (Char) -> Boolean, kind: EntityKind) =
      Choice2Parser(
        Sequence3Parser(
          LiteralTokenParser("\""),
          ManyParser(MaybeExpandEntityParser(kind, SingleCharParser { it != '"' && allowedChar(it) })),
          LiteralTokenParser("\"")
        ),
        Sequence3Parser(
          LiteralTokenParser("'"),
          ManyParser(MaybeExpandEntityParser(kind, SingleCharParser { it != '\'' && allowedChar(it) })),
          LiteralTokenParser("'")
        ),
        ChoiceStrategy.Predictive
      )

    // [9]   EntityValue ::= '"' ([^%&"] | PEReference | Reference)* '"' // "
    // | "'" ([^%&'] | PEReference | Reference)* "'" // '
    entityValue.uses(
      XmlValueParser({ it != '%' && it != '&' }, EntityKind.PARAMETER).map(::XmlEntityValue)
    )

    // [10]   AttValue ::= '"' ([^<&"] | Reference)* '"' // "
    // | "'" ([^<&'] | Reference)* "'" // '
    attValue.uses(
      XmlValueParser({ it != '<' && it != '&' }, EntityKind.GENERAL).map(::XmlAttributeValue)
    )

    // [22]   prolog ::= XMLDecl? Misc* (doctypedecl Misc*)?
    prolog.uses(
      Sequence3Parser(
        MaybeParser(xmlDecl),
        ManyParser(misc),
        MaybeParser(
          Sequence2Parser(doctypedecl, ManyParser(misc)).map { _, (doctype, _) -> doctype.value }
        )
      ).map { _, (meta, _, doctype) ->
        Pair(meta.node?.value, doctype.node?.value)
      }
    )

    // [23]   XMLDecl ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
    xmlDecl.uses(
      Sequence6Parser(
        LiteralTokenParser("<?xml"),
        versionInfo,
        MaybeParser(encodingDecl),
        MaybeParser(sdDecl),
        wsOptional,
        LiteralTokenParser("?>")
      ).xmlMapValueWithSourceRange { _, (_, version, encoding, standalone, _, _), range ->
        XmlMeta(version.value, encoding.node?.value, standalone.node?.value, range)
      }
    )

    // [28]   doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' intSubset ']' S?)? '>'
    doctypedecl.uses(
      Sequence7Parser(
        LiteralTokenParser("<!DOCTYPE"),
        wsRequired,
        name,
        MaybeParser(PredictionParser(Sequence2Parser(wsRequired, externalID))),
        wsOptional,
        MaybeParser(Sequence3Parser(LiteralTokenParser("["), intSubset, LiteralTokenParser("]"))),
        LiteralTokenParser(">")
      ).map { _, (_, _, rootName, externalId, _, subset, _) ->
        XmlDoctypeDecl(rootName.value, externalId.node?.node2?.value, subset.node?.node2?.value)
      }
    )

    // [28b] intSubset    ::=  (markupdecl| DeclSep)*
    intSubset.uses(
      ManyParser(
        MaybeExpandEntityParser(
          EntityKind.PARAMETER,
          Choice2Parser(markupdecl, declSep, ChoiceStrategy.Predictive)
        )
      ).xmlMapValue { _, declarations ->
        XmlDtd(
          declarations.nodes.mapNotNull { declaration ->
            when (declaration) {
              is Choice2Node.Option1 -> declaration.node.value
              is Choice2Node.Option2 -> null
            }
          }
        )
      }
    )

    // [29]   markupdecl  ::= elementdecl | AttlistDecl | EntityDecl | NotationDecl | PI | Comment
    markupdecl.uses(
      Choice6Parser(
        XmlMappedContextParser(elementdecl) { _, declaration -> declaration.value },
        XmlMappedContextParser(attlistDecl) { _, declaration -> declaration.value },
        XmlMappedContextParser(entityDecl) { _, declaration -> declaration.value },
        XmlMappedContextParser(notationDecl) { _, declaration -> declaration.value },
        XmlMappedContextParser(pi) { _, declaration -> declaration.value },
        XmlMappedContextParser(comment) { _, declaration -> declaration.value },
        ChoiceStrategy.Predictive
      ).map { _, declaration ->
        when (declaration) {
          is Choice6Node.Option1 -> declaration.node
          is Choice6Node.Option2 -> declaration.node
          is Choice6Node.Option3 -> declaration.node
          is Choice6Node.Option4 -> declaration.node
          is Choice6Node.Option5 -> declaration.node
          is Choice6Node.Option6 -> declaration.node
        }
      }
    )

    // [31] extSubset ::= TextDecl? extSubsetDecl
    extSubset.uses(
      Sequence2Parser(
        MaybeParser(textDecl),
        MaybeExpandEntityParser(EntityKind.PARAMETER, extSubsetDecl)
      ).map { _, (_, dtd) -> dtd.value }
    )

    // [30] extSubsetDecl ::= ( markupdecl | conditionalSect | DeclSep)*
    extSubsetDecl.uses(
      ManyParser(
        MaybeExpandEntityParser(
          EntityKind.PARAMETER,
          Choice2Parser(markupdecl, declSep, ChoiceStrategy.Predictive)
        )
      ).xmlMapValue { _, declarations ->
        XmlDtd(
          declarations.nodes.mapNotNull { declaration ->
            when (declaration) {
              is Choice2Node.Option1 -> declaration.node.value
              is Choice2Node.Option2 -> null
            }
          }
        )
      }
    )

    // [42] ETag ::= '</' Name S? '>'
    val endTag = Sequence4Parser(
      LiteralTokenParser("</"),
      name,
      wsOptional,
      LiteralTokenParser(">")
    ).map { _, (_, tagName, _, _) -> tagName.value }

    // [39] element ::= EmptyElemTag | STag content ETag
    // [40] STag ::= '<' Name (S Attribute)* S? '>'
    // [44] EmptyElemTag ::= '<' Name (S Attribute)* S? '/>'
    element.uses(
      Sequence5Parser(
        LiteralTokenParser("<"),
        name,
        ManyParser(PredictionParser(Sequence2Parser(wsRequired, attribute))),
        wsOptional,
        Choice2Parser(
          LiteralTokenParser("/>").map { _, _ -> null },
          Sequence3Parser(LiteralTokenParser(">"), content, endTag).map { _, (_, body, _) -> body.value },
          ChoiceStrategy.Predictive
        )
      ).xmlMapValueWithSourceRange { _, (_, tagName, attributes, _, ending), range ->
        XmlElement(
          tagName.value,
          attributes.nodes.map { it.node2.value },
          when (ending) {
            is Choice2Node.Option1 -> null
            is Choice2Node.Option2 -> ending.node.value
          },
          range
        )
      }
    )

    // [43] content ::= CharData? ((element | Reference | CDSect | PI | Comment) CharData?)*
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
                charRef.map { _, reference -> XmlReference.CharacterReference(reference.value) },
                ChoiceStrategy.Predictive
              ),
              MaybeParser(charData)
            )
          ),
          endTag
        )
      ).xmlMapValue { _, (leadingText, items) ->
        XmlContent(leadingText.node?.text, items.nodes)
      }
    )

    // [45] elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
    elementdecl.uses(
      Sequence7Parser(
        LiteralTokenParser("<!ELEMENT"),
        wsRequired,
        MaybeExpandEntityParser(EntityKind.PARAMETER, name),
        wsRequired,
        MaybeExpandEntityParser(EntityKind.PARAMETER, contentspec),
        wsOptional,
        LiteralTokenParser(">")
      ).xmlMapValue { _, (_, _, elementName, _, spec, _, _) ->
        XmlElementDecl(elementName.value, spec.value)
      }
    )

    // [46] contentspec ::= 'EMPTY' | 'ANY' | Mixed | children /* Deterministic */
    contentspec.uses(
      Choice4Parser(
        LiteralTokenParser("EMPTY").map { _, _ -> XmlContentSpec.EMPTY },
        LiteralTokenParser("ANY").map { _, _ -> XmlContentSpec.ANY },
        mixed,
        children,
        ChoiceStrategy.Predictive
      ).xmlMapValue { _, spec ->
        when (spec) {
          is Choice4Node.Option1 -> spec.node.value
          is Choice4Node.Option2 -> spec.node.value
          is Choice4Node.Option3 -> spec.node.value
          is Choice4Node.Option4 -> spec.node.value
        }
      }
    )

    // [47] children ::= (choice | seq) ('?' | '*' | '+')?
    val quantifier = MaybeParser(CharInParser('?', '*', '+')).map { _, symbol ->
      when (symbol.node?.char) {
        '?' -> XmlContentSpec.ELEMENT_CONTENT.Quantifier.OPTIONAL
        '*' -> XmlContentSpec.ELEMENT_CONTENT.Quantifier.ZERO_OR_MORE
        '+' -> XmlContentSpec.ELEMENT_CONTENT.Quantifier.ONE_OR_MORE
        else -> XmlContentSpec.ELEMENT_CONTENT.Quantifier.EXACTLY_ONE
      }
    }

    // A missing quantifier maps to EXACTLY_ONE through the else branch of quantifier. For example,
    // "(a,b)*" yields ELEMENT_CONTENT(Sequence([a, b]), ZERO_OR_MORE).
    children.uses(
      Sequence2Parser(choiceOrSeq, quantifier).map { _, (elementContent, quantity) ->
        XmlContentSpec.ELEMENT_CONTENT(elementContent.value, quantity.value)
      }
    )

    // [48] cp ::= (Name | choice | seq) ('?' | '*' | '+')?
    childParticle.uses(
      Sequence2Parser(
        Choice2Parser(name, choiceOrSeq, ChoiceStrategy.Predictive),
        quantifier
      ).map { _, (particle, quantity) ->
        when (particle) {
          is Choice2Node.Option1 -> XmlContentSpec.ELEMENT_CONTENT.NameElement(particle.node.value, quantity.value)
          is Choice2Node.Option2 -> XmlContentSpec.ELEMENT_CONTENT.ElementChildren(particle.node.value, quantity.value)
        }
      }
    )

    // [49] choice ::= '(' S? cp ( S? '|' S? cp )+ S? ')' /* Deterministic */
    // [50] seq    ::= '(' S? cp (S? ',' S? cp)* S? ')' /* Deterministic */
    fun TailParser(separator: String) = Sequence2Parser(
      AtLeastParser(
        Sequence4Parser(
          LiteralTokenParser(separator),
          wsOptional,
          MaybeExpandEntityParser(EntityKind.PARAMETER, childParticle),
          wsOptional
        ),
        1
      ),
      LiteralTokenParser(")")
    )

    // The first cp is read, then the tail decides the shape. With ')' alone, the single cp's own
    // value is returned, so "(a)" yields NameElement("a") without a wrapper. A '|' tail builds a
    // Choice, and a ',' tail builds a Sequence, with the first cp prepended to every cp from the
    // tail. Each TailParser accepts only its one separator, so "(a|b,c)" is not accepted as a
    // mixed list. For example, "(a | b)" yields Choice([a, b]).
    choiceOrSeq.uses(
      Sequence5Parser(
        LiteralTokenParser("("),
        wsOptional,
        MaybeExpandEntityParser(EntityKind.PARAMETER, childParticle),
        wsOptional,
        Choice3Parser(
          LiteralTokenParser(")"),
          TailParser("|"),
          TailParser(","),
          ChoiceStrategy.Predictive
        )
      ).map { _, (_, _, first, _, tail) ->
        when (tail) {
          is Choice3Node.Option1 -> first.value
          is Choice3Node.Option2 -> XmlContentSpec.ELEMENT_CONTENT.Choice(
            listOf(first.value) + tail.node.node1.nodes.map { it.node3.value }
          )
          is Choice3Node.Option3 -> XmlContentSpec.ELEMENT_CONTENT.Sequence(
            listOf(first.value) + tail.node.node1.nodes.map { it.node3.value }
          )
        }
      }
    )

    // [51] Mixed ::=  '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*' | '('S? '#PCDATA' S? ')'
    // Examples:
    //     <!ELEMENT para (#PCDATA|a|ul|b|i|em)*>
    //     <!ELEMENT archindex (#PCDATA|term|see|seealso)* >
    //     <!ELEMENT bookcomp (front?, title, body, index?)>
    //     <!ELEMENT group (doc+)>
    //     <!ELEMENT doc (#PCDATA|para|list|note)*>
    mixed.uses(
      Sequence4Parser(
        PredictionParser(
          Sequence3Parser(
            LiteralTokenParser("("),
            wsOptional,
            MaybeExpandEntityParser(EntityKind.PARAMETER, LiteralTokenParser("#"))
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
                wsOptional
              ),
              1
            ),
            LiteralTokenParser(")*")
          ),
          ChoiceStrategy.Predictive
        ).xmlMapValue { _, names ->
          when (names) {
            is Choice2Node.Option1 -> emptyList<String>()
            is Choice2Node.Option2 -> names.node.node1.nodes.map { it.node3.value }
          }
        }
      ).map { _, (_, _, _, names) ->
        XmlContentSpec.MIXED_CONTENT(names.value)
      }
    )

    // [52] AttlistDecl ::= '<!ATTLIST' S Name AttDef* S? '>'
    attlistDecl.uses(
      Sequence6Parser(
        LiteralTokenParser("<!ATTLIST"),
        wsRequired,
        MaybeExpandEntityParser(EntityKind.PARAMETER, name),
        ManyParser(attDef),
        wsOptional,
        LiteralTokenParser(">")
      ).xmlMapValue { _, (_, _, elementName, definitions, _, _) ->
        definitions.nodes.map {
          // Each AttDef value is the Triple built by attDef, destructured into its three parts.
          val (attributeName, type, presence) = it.value
          // Every attribute definition becomes its own XmlAttributeDecl carrying the shared
          // element name. "<!ATTLIST img src CDATA #REQUIRED alt CDATA #IMPLIED>" yields two
          // declarations for "img", and a declaration with no AttDef yields an empty list.
          XmlAttributeDecl(elementName.value, attributeName, type, presence)
        }
      }
    )

    // [53] AttDef ::= S Name S AttType S DefaultDecl
    attDef.uses(
      Sequence5Parser(
        PredictionParser(
          Sequence2Parser(wsRequired, MaybeExpandEntityParser(EntityKind.PARAMETER, name))
        ),
        wsRequired,
        MaybeExpandEntityParser(EntityKind.PARAMETER, attType),
        wsRequired,
        MaybeExpandEntityParser(EntityKind.PARAMETER, defaultDecl)
      ).map { _, (attributeName, _, type, _, presence) ->
        Triple(attributeName.node2.value, type.value, presence.value)
      }
    )

    // [54] AttType ::= StringType | TokenizedType | EnumeratedType
    // [55] StringType ::= 'CDATA'
    // [56] TokenizedType ::= 'ID' /* VC: ID */
    // | 'IDREF' /* VC: IDREF */
    // | 'IDREFS' /* VC: IDREF */
    // | 'ENTITY' /* VC: Entity Name */
    // | 'ENTITIES' /* VC: Entity Name */
    // | 'NMTOKEN' /* VC: Name Token */
    // | 'NMTOKENS' /* VC: Name Token */
    attType.uses(
      Choice9Parser(
        LiteralTokenParser("CDATA").map { _, _ -> XmlAttributeDecl.Type.CDATA },
        LiteralTokenParser("IDREFS").map { _, _ -> XmlAttributeDecl.Type.IDREFS },
        LiteralTokenParser("IDREF").map { _, _ -> XmlAttributeDecl.Type.IDREF },
        LiteralTokenParser("ID").map { _, _ -> XmlAttributeDecl.Type.ID },
        LiteralTokenParser("ENTITIES").map { _, _ -> XmlAttributeDecl.Type.ENTITIES },
        LiteralTokenParser("ENTITY").map { _, _ -> XmlAttributeDecl.Type.ENTITY },
        LiteralTokenParser("NMTOKENS").map { _, _ -> XmlAttributeDecl.Type.NMTOKENS },
        LiteralTokenParser("NMTOKEN").map { _, _ -> XmlAttributeDecl.Type.NMTOKEN },
        enumeratedType,
        ChoiceStrategy.Predictive
      ).map { _, type ->
        when (type) {
          is Choice9Node.Option1 -> type.node.value
          is Choice9Node.Option2 -> type.node.value
          is Choice9Node.Option3 -> type.node.value
          is Choice9Node.Option4 -> type.node.value
          is Choice9Node.Option5 -> type.node.value
          is Choice9Node.Option6 -> type.node.value
          is Choice9Node.Option7 -> type.node.value
          is Choice9Node.Option8 -> type.node.value
          is Choice9Node.Option9 -> type.node.value
        }
      }
    )

    // [57] EnumeratedType ::= NotationType | Enumeration
    enumeratedType.uses(
      Choice2Parser(notationType, enumeration, ChoiceStrategy.Predictive).map { _, kind ->
        when (kind) {
          is Choice2Node.Option1 -> kind.node.value
          is Choice2Node.Option2 -> kind.node.value
        }
      }
    )

    // [58] NotationType ::= 'NOTATION' S '(' S? Name (S? '|' S? Name)* S? ')'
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
            wsOptional
          )
        ),
        LiteralTokenParser(")")
      ).map { _, (_, _, _, _, one, _, more, _) ->
        XmlAttributeDecl.Type.EnumerationKind.NOTATION(
          listOf(one.value) + more.nodes.map { it.node3.value }
        )
      }
    )

    // [59] Enumeration ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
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
            wsOptional
          )
        ),
        LiteralTokenParser(")")
      ).map { _, (_, _, firstToken, _, additionalNMTokens, _) ->
        XmlAttributeDecl.Type.EnumerationKind.ENUMERATION(
          listOf(firstToken.text) + additionalNMTokens.nodes.map { it.node3.text }
        )
      }
    )

    // [60] DefaultDecl ::= '#REQUIRED' | '#IMPLIED'
    // | (('#FIXED' S)? AttValue) /* VC: Required Attribute */
    defaultDecl.uses(
      Choice2Parser(
        Sequence2Parser(
          LiteralTokenParser("#"),
          Choice3Parser(
            LiteralTokenParser("REQUIRED").map { _, _ -> XmlAttributeDecl.Presence.REQUIRED },
            LiteralTokenParser("IMPLIED").map { _, _ -> XmlAttributeDecl.Presence.IMPLIED },
            Sequence3Parser(LiteralTokenParser("FIXED"), wsRequired, attValue).map { _, (_, _, value) ->
              XmlAttributeDecl.Presence.FIXED(value.value)
            },
            ChoiceStrategy.Predictive
          )
        ).map { _, (_, presence) ->
          when (presence) {
            is Choice3Node.Option1 -> presence.node.value
            is Choice3Node.Option2 -> presence.node.value
            is Choice3Node.Option3 -> presence.node.value
          }
        },
        attValue.map { _, value ->
          XmlAttributeDecl.Presence.DEFAULT(value.value)
        },
        ChoiceStrategy.Predictive
      ).map { _, presence ->
        when (presence) {
          is Choice2Node.Option1 -> presence.node.value
          is Choice2Node.Option2 -> presence.node.value
        }
      }
    )

    // [77] TextDecl ::= '<?xml' VersionInfo? EncodingDecl S? '?>'
    textDecl.uses(
      Sequence5Parser(
        LiteralTokenParser("<?xml"),
        MaybeParser(versionInfo),
        encodingDecl,
        wsOptional,
        LiteralTokenParser("?>")
      ).xmlMapValueWithSourceRange { _, (_, version, encoding, _, _), range ->
        XmlTextDecl(version.node?.value, encoding.value, range)
      }
    )
  }
}
