/*
 * Builds a Kudzu parser grammar that turns a search-regex pattern into a tree of K3SearchInstr
 * values, with the whole pattern wrapped in a full-match capturing group. Fields are built
 * bottom-up: single-character parsers feed set members and character classes, these feed nonGroup,
 * catom and the groups, and searchRegex sits on top. The recursion between atoms, atom, quark and
 * group is closed through two LazyParser fields that the init block wires at the end. Several
 * mappers call inferRegexParserCtx() for the marker pool, the variable resolver and the
 * capturing-group counter, so parsing also allocates markers and advances the group counter.
 */
package org.zalvifen.lib.text.regex

import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.chars.CharInParser
import com.copperleaf.kudzu.parser.choice.Choice2Parser
import com.copperleaf.kudzu.parser.choice.Choice3Parser
import com.copperleaf.kudzu.parser.choice.Choice4Parser
import com.copperleaf.kudzu.parser.choice.ChoiceStrategy
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.many.AtLeastParser
import com.copperleaf.kudzu.parser.many.SeparatedByParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import com.copperleaf.kudzu.parser.maybe.MaybeParser
import com.copperleaf.kudzu.parser.noop.NoopParser
import com.copperleaf.kudzu.parser.predict.PredictionParser
import com.copperleaf.kudzu.parser.sequence.Sequence2Parser
import com.copperleaf.kudzu.parser.sequence.Sequence3Parser
import com.copperleaf.kudzu.parser.sequence.Sequence4Parser
import com.copperleaf.kudzu.parser.sequence.Sequence5Parser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser

import java.util.NoSuchElementException

import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.text.K3StringAtom

object K3SearchRegexSpec {

    /**
     * Reuses the escaped code point parser of K3RegexSpec: one code point becomes a single
     * MatchAtom, and several become a non-capturing group whose one branch matches them in order,
     * e.g. two code points give a group with one branch of two atoms.
     */
    val escapedCodepoints = K3RegexSpec
        .escapedCodepoints
        .map {
            // The code point list is carried by the fourth component of the parsed node.
            val codepoints = it.component4().value

            if (codepoints.size == 1) {
                return@map K3SearchInstr.MatchAtom(K3StringAtom.codePoint(codepoints.first()))
            }

            return@map K3SearchInstrGroup.nonCapturing(
                branches = listOf(
                    codepoints.map { K3SearchInstr.MatchAtom(K3StringAtom.codePoint(it)) }
                ),
            )
        }

    /** Parse a char that can be escaped */
    val escapableChar = CharInParser(
        '.', '(', ')', '?', '[', '\\', ']', '{', '}', '*', '/', '^', '+', '|', '$'
    ).map { it.char.code }

    /** Parse an escaped char */
    val escapedChar = PredictionParser(
        Sequence2Parser(LiteralTokenParser("\\"), escapableChar)
    ).map { it.node2.value }

    /**
     * Adds '-' to the escapable characters, so a literal hyphen can be written as an escape inside
     * a set, where a bare '-' separates the two edges of a range.
     */
    val escapableRangeChar = Choice2Parser(
        escapableChar,
        LiteralTokenParser("-").map { it.text.first().code },
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    /** Parse an escaped char */
    val escapedRangeChar = PredictionParser(
        Sequence2Parser(LiteralTokenParser("\\"), escapableRangeChar)
    ).map { it.node2.value }

    // {rangeChar}: a content char, whitespace, an escaped range char, or one of ., |, {, }
    val rangeChar = Choice4Parser(
        K3RegexSpec.contentChar,
        K3RegexSpec.ws,
        escapedRangeChar,
        // ., |, { and } are accepted unescaped in sets, escapedRangeChar handles their escaped forms
        CharInParser('.', '|', '{', '}').map { it.char.code },
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    // {textChar}: any XML1.1 character, excluding the (,), *, ?, [, \, ], {, }, they may appear only as escaped characters.
    val textChar = Choice4Parser(
        K3RegexSpec.contentChar,
        K3RegexSpec.ws,
        escapedChar,
        CharInParser('-', ':').map { it.char.code },
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    // \m{(nmtoken | .)}
    val matchMarker = Sequence4Parser(
        LiteralTokenParser("\\m"),
        LiteralTokenParser("{"),
        Choice2Parser(
            LiteralTokenParser("."),
            K3RegexSpec.nmtoken,
            ChoiceStrategy.Predictive,
        ),
        LiteralTokenParser("}"),
    ).map { parseResult ->
        val markerName = parseResult.node3.text
        // "." selects every marker: the range runs from the packed value of the first marker id in
        // MARKER_ID__RANGE to that of the last one.
        if(markerName == ".") {
            val wildRange = K3StringAtom.MARKER_ID__RANGE
            val min = K3StringAtom.markerId(wildRange.first).packedValue
            val max = K3StringAtom.markerId(wildRange.last).packedValue
            (min..max)
        } else {
            // A named marker is looked up or allocated in the context's pool by name, and the
            // result is a one-value range holding its packed id.
            val ctx = inferRegexParserCtx()
            val marker = ctx.markerPool.getOrAllocateByName(markerName)
            (K3StringAtom.markerId(marker.id).packedValue..K3StringAtom.markerId(marker.id).packedValue)
        }
    }

    // range edge
    val rangeEdge = Choice2Parser(
        K3RegexSpec.escapedCodepoint,
        rangeChar,
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    // Range:
    val charOrCharRange = Sequence2Parser(
        rangeEdge,
        Choice2Parser(
            Sequence2Parser(
                LiteralTokenParser("-"),
                rangeEdge,
            ).map { it.node2.value },
            NoopParser().map { null },
            ChoiceStrategy.Predictive,
        ).map { it.inferCommonValue() },
    ).map {
        // component2 and component3 are the two sequence children; with no "-edge" part the end is
        // null and the range collapses to one value, e.g. "a-c" gives 97..99 and "a" gives 97..97.
        val start = it.component2().value
        val end = it.component3().value ?: start
        (start..end)
    }

    // CharOrCharRange | MatchMarker
    val setMember = Choice2Parser(
        charOrCharRange,
        matchMarker,
        ChoiceStrategy.Predictive,
    ).map {
        it.inferCommonValue()
    }

    // at least one
    val setMembers = AtLeastParser(setMember, 1)
        .map { memberSet ->
            memberSet.nodeList.map { member ->
                member.value
            }
        }

    // Match class of:
    //  - raw set: '[' CharOrCharRange+ ']'
    //  - negated raw set: '[' ^ CharOrCharRange+ ']'
    val setClass = Sequence4Parser(
        LiteralTokenParser("["),
        MaybeParser(LiteralTokenParser("^"))
            .map { it.node != null },
        setMembers,
        LiteralTokenParser("]"),
    ).map {
        // node2 is true only when '^' follows '[', e.g. "[^a-c]" gives
        // MatchCharacterClass([97..99], true).
        K3SearchInstr.MatchCharacterClass(it.node3.value, it.node2.value)
    }

    // "\"fixedClassChar
    val fixedClass = Sequence2Parser(
        LiteralTokenParser("\\"),
        CharInParser('s', 'S', 't', 'r', 'n', 'f', 'v', 'd', 'w', 'D', 'W')
    ).map {
        // The class is looked up by the escaped letter as a string; the error is raised only if
        // the map lacks a letter that the CharInParser above accepts.
        val fixedId = it.node2.char
        K3SearchInstr.FixedCharacterClasses[fixedId.toString()]
            ?: error("fixed class should exist, is the fixed class mapping corrupted??")
    }

    // setClass or fixedClass
    val classInstr = Choice2Parser(
        setClass,
        fixedClass,
        ChoiceStrategy.Predictive,
    ).map {
        it.inferCommonValue()
    }

    // matchMarker, textChar, character class or any char
    val simpleMatcherInstr: MappedParser<Choice4Node<
            ValueNode<K3SearchInstr.MatchCharacterClass>,
            ValueNode<K3SearchInstr.MatchAtom>,
            ValueNode<K3SearchInstr.MatchCharacterClass>,
            ValueNode<K3SearchInstr.MatchCharacterClass>>, K3SearchInstr> =
        Choice4Parser(
            matchMarker.map {
                // A bare marker in the pattern becomes a non-negated character class holding the
                // marker's single range, or the whole marker range for \m{.}.
                K3SearchInstr.MatchCharacterClass(listOf(it.value), false)
            },
            textChar.map { K3SearchInstr.MatchAtom(K3StringAtom.codePoint(it.value)) },
            classInstr,
            // any
            LiteralTokenParser(".").map {
                // An unescaped "." maps to the "." entry of FixedCharacterClasses; the !! throws
                // if that entry is absent.
                K3SearchInstr.FixedCharacterClasses["."]!!
            },
            ChoiceStrategy.Predictive,
        )
            .map {
                it.inferCommonValue()
            }

    /**
     * The variable's elements are used directly as atoms: a one-element value gives one MatchAtom,
     * a longer one a non-capturing group with one branch matching the elements in sequence.
     */
    val stringVariable = K3RegexSpec.stringVariable.map {
        val value = it.value
        if (value.length == 1) {
            K3SearchInstr.MatchAtom(value[0])
        } else {
            K3SearchInstrGroup.nonCapturing(
                branches = listOf(
                    value.map { char ->
                        K3SearchInstr.MatchAtom(char)
                    }
                ),
            )
        }
    }


    // $[varId]: unicode set or mapped set variable
    val setVariable = Sequence3Parser(
        LiteralTokenParser("$["),
        K3RegexSpec.varId,
        LiteralTokenParser("]"),
    ).map {
        // component3 is the varId child between "$[" and "]".
        val varId = it.component3().value
        val ctx = inferRegexParserCtx()
        // Resolution tries a unicode set first, so an id known both as a unicode set and as a
        // mapped set resolves to the unicode set; the NoSuchElementException of each lookup drives
        // the fallback.
        try {
            K3SearchInstr.MatchUnicodeSet(
                usetId = varId,
                uset = ctx.variableResolver.resolveUSetById(varId)
            )
        } catch (usetVarNotFoundError: NoSuchElementException) {
            try {
                K3SearchInstr.MatchMappedSet(
                    setId = varId,
                    set = ctx.variableResolver.resolveSetById(varId),
                )
            } catch (mappedSetVarNotFoundError: NoSuchElementException) {
                // Only when both lookups fail does parsing stop with NoSuchSetVar for this id.
                throw K3RegexParserError(
                    error = NoSuchSetVar(
                        varId = varId,
                    )
                )
            }
        }
    }

    val variable = Choice2Parser(
        stringVariable,
        setVariable,
        ChoiceStrategy.Predictive
    ).map {
        it.inferCommonValue()
    }

    // \{, \}, \[, \], \(, \), \., \|, \*, \+, \?, \/, \^, \\, {any char}
    // { ... } quantifier may be applied
    val nonGroup = Choice3Parser(
        escapedCodepoints,
        simpleMatcherInstr,
        variable,
        ChoiceStrategy.Predictive,
    ).map {
        // A nonGroup is an escaped code point, a simple matcher or a variable, but never a group.
        it.inferCommonValue()
    }

    // {n,n}
    val quantifier = Choice3Parser(
        Sequence5Parser(
            LiteralTokenParser("{"),
            K3RegexSpec.digit,
            LiteralTokenParser(","),
            K3RegexSpec.digit,
            LiteralTokenParser("}")
        ).map {
            // Each bound is a single digit's code point, converted by subtracting '0'.code, e.g.
            // "{2,5}" gives bounded(2, 5).
            val min = it.component3().value
            val max = it.component5().value
            K3SearchInstrQuantifier.bounded(minOccurrences = min - '0'.code, maxOccurrences = max - '0'.code)
        },
        // ?
        LiteralTokenParser("?").map {
            K3SearchInstrQuantifier.optional()
        },
        // exactly one
        NoopParser().map {
            // NoopParser consumes nothing, so an atom with no quantifier text gets exactlyOne.
            K3SearchInstrQuantifier.exactlyOne()
        },
        ChoiceStrategy.Predictive,
    ).map {
        it.inferCommonValue()
    }

    // | marks a separator of alternatives
    val atoms = LazyParser<ValueNode<List<List<K3SearchInstr>>>>()
    /**
     * atoms and atom are lazy because atom refers to quark, quark to group, and group back to
     * atoms; their real parsers are supplied in init.
     */
    val atom = LazyParser<ValueNode<K3SearchInstr>>()


    // nonGroup followed by a quantifier: {min,max} or the ? shorthand
    val catom = Sequence2Parser(
        nonGroup,
        quantifier,
    )
        .map {
            val instr = it.component2().value
            val quantifier = it.component3().value

            instr.withQuantifier(quantifier)
        }

    /**
     * Capturing groups take catoms rather than atoms, so their body cannot contain nested groups
     * or '|' alternatives.
     */
    val catoms = AtLeastParser(catom, 1)
        .map {
            it.nodeList.map { catomNode ->
                catomNode.value
            }
        }


    /**
     * The body is parsed with atoms, so a non-capturing group may contain nested groups and '|'
     * alternatives, each alternative becoming one branch list.
     */
    val nonCapturingGroup = Sequence3Parser(
        LiteralTokenParser("(?:"),
        atoms,
        LiteralTokenParser(")"),
    ).map {
        val atoms = it.component3().value
        K3SearchInstrGroup.nonCapturing(atoms)
    }

    val capturingGroup = Sequence3Parser(
        LiteralTokenParser("("),
        catoms,
        LiteralTokenParser(")"),
    ).map {
        val ctx = inferRegexParserCtx()
        // getAndIncrement returns the value from before the increment, so this group takes the
        // current counter value. Id 0 is used by searchRegex for the whole match.
        val id = ctx.capturingGroupCounter.getAndIncrement()
        // A group receiving id 10 or higher is rejected; the counter has already been advanced by
        // then.
        if (id > 9) {
            throw K3RegexParserError(
                error = SyntaxError("at most 9 capturing groups may be used")
            )
        }
        val catoms = it.component3().value
        val hasMappedSetSelectorInstr = catoms.any {
            it is K3SearchInstr.MatchMappedSet
        }
        // A mapped set inside a capturing group must be its only member; the result is then the
        // mapped set itself carrying the group id, not a group wrapper, e.g. "($[x])" where x
        // resolves to a mapped set.
        if (hasMappedSetSelectorInstr) {
            if (catoms.size != 1) {
                throw K3RegexParserError(
                    error = SyntaxError("mapped set's wrapping capturing group must not have additional members")
                )
            }
            (catoms.first() as K3SearchInstr.MatchMappedSet).copy(capturingId = id)
        } else {
            // Without a mapped set the members form a single branch of a capturing group with the
            // allocated id.
            K3SearchInstrGroup.capturing(
                id = id,
                branches = listOf(catoms),
            )
        }
    }

    val group = Choice2Parser(
        nonCapturingGroup,
        capturingGroup,
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    /**
     * A quark is what a quantifier can follow: a non-group item or a whole group.
     */
    val quark = Choice2Parser(
        nonGroup,
        group,
        ChoiceStrategy.Predictive,
    ).map { it.inferCommonValue() }

    /**
     * The optional leading '^' becomes a start-of-input assertion placed only in the first
     * alternative, while every alternative ends with an end-of-input assertion, e.g. "^a|b" gives
     * branches [start, a, end] and [b, end].
     */
    val searchRegex = Sequence2Parser(
        MaybeParser(LiteralTokenParser("^"))
            .map { if (it.node != null) K3SearchInstr.Assertion.startOfInput() else null },
        atoms,
    ).map {
        val assertion = it.component2().value
        val branches = it.component3().value.mapIndexed { index, atomNodes ->
            buildList {
                if (index == 0 && assertion != null) {
                    add(assertion)
                }
                addAll(atomNodes)
                add(K3SearchInstr.Assertion.endOfInput())
            }
        }
        // The alternatives are wrapped in the capturing group that uses FULL_MATCH_ID.
        K3SearchInstrGroup.capturing(
            id = K3SearchInstrGroup.FULL_MATCH_ID,
            branches = branches
        )
    }

    /**
     * Kotlin runs an object's initializers in textual order, so quark and quantifier are already
     * set when this block wires the lazy parsers.
     */
    init {
        // atoms yields one list per '|'-separated alternative, each holding at least one atom in
        // order.
        atoms.uses(
            SeparatedByParser(AtLeastParser(atom, 1), LiteralTokenParser("|"))
                .map {
                    it.nodeList.map { atomGroup ->
                        atomGroup.nodeList.map { atomNode ->
                            atomNode.value
                        }
                    }
                },
        )
        // An atom is a quark with its quantifier applied, like catom but also allowing groups.
        atom.uses(
            Sequence2Parser(
                quark,
                quantifier,
            )
                .map {
                    val instr = it.component2().value
                    val quantifier = it.component3().value

                    instr.withQuantifier(quantifier)
                }
        )
    }
}
