/*
 * Extension helpers for the Kudzu parser library. The map forms turn a parser's node into a value
 * through a MappedParser, and differ only in how the mapper is given: as a lambda with the
 * ParserContext as receiver, as a ContextMapper, or as a plain function taking the parser first.
 * The inferCommonValue overloads for two to nine options all forward to the generic extension,
 * which casts the taken option's node to ValueNode. Because the typed overloads accept only
 * choices whose options all yield the same value type, that cast always holds for them. matches
 * tells whether a whole string parses.
 */
package org.zalvifen.lib.parser

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.choice.Choice5Node
import com.copperleaf.kudzu.node.choice.Choice6Node
import com.copperleaf.kudzu.node.choice.Choice7Node
import com.copperleaf.kudzu.node.choice.Choice8Node
import com.copperleaf.kudzu.node.choice.Choice9Node
import com.copperleaf.kudzu.node.choice.ChoiceNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException
import com.copperleaf.kudzu.parser.mapped.MappedParser

/**
 * Maps the parsed node to a value, with the context after the parse as receiver.
 */
infix fun <N : Node, V> Parser<N>.map(mapper: ParserContext.(N) -> V): MappedParser<N, V> =
    MappedParser(this) { context, node -> context.mapper(node) }

/**
 * Maps the parsed node to a value, given the context after the parse.
 */
fun interface ContextMapper<in N : Node, out V> {
    /**
     * Receives the context after the parse and the parsed node; as a fun interface it can be
     * written as a lambda.
     */
    fun map(context: ParserContext, node: N): V
}

/**
 * The mapper's map is handed to MappedParser directly, with the same (context, node) argument
 * order, so no wrapping lambda is built.
 */
fun <N : Node, V> Parser<N>.map(mapper: ContextMapper<N, V>): MappedParser<N, V> =
    MappedParser(this, mapper::map)

@JvmName("mapParser")
fun <N : Node, V> map(parser: Parser<N>, mapper: ParserContext.(N) -> V): MappedParser<N, V> =
    parser.map(mapper)

/**
 * The explicit type arguments select the generic extension below instead of this function. The JVM
 * name keeps it apart from that extension, which erases to the same signature.
 */
@JvmName("inferCommonValueOf")
fun <T> inferCommonValue(node: ChoiceNode): T = node.inferCommonValue<ChoiceNode, T>()

/**
 * The value of the option a choice took.
 */
@Suppress("UNCHECKED_CAST")
fun <C : ChoiceNode, T> C.inferCommonValue(): T = (node as ValueNode<T>).value

@JvmName("inferCommonValue2")
fun <T> Choice2Node<ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf2")
fun <T> inferCommonValue(node: Choice2Node<ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

/**
 * For example, a Choice3Node whose second option parsed to a ValueNode holding 5 gives 5. The
 * typing only narrows what callers may pass; the work is the same cast.
 */
@JvmName("inferCommonValue3")
fun <T> Choice3Node<ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf3")
fun <T> inferCommonValue(node: Choice3Node<ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue4")
fun <T> Choice4Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf4")
fun <T> inferCommonValue(node: Choice4Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue5")
fun <T> Choice5Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf5")
fun <T> inferCommonValue(node: Choice5Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue6")
fun <T> Choice6Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf6")
fun <T> inferCommonValue(node: Choice6Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue7")
fun <T> Choice7Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf7")
fun <T> inferCommonValue(node: Choice7Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue8")
fun <T> Choice8Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf8")
fun <T> inferCommonValue(node: Choice8Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValue9")
fun <T> Choice9Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>.inferCommonValue(): T = inferCommonValue<ChoiceNode, T>()

@JvmName("inferCommonValueOf9")
fun <T> inferCommonValue(node: Choice9Node<ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>, ValueNode<T>>): T = node.inferCommonValue<ChoiceNode, T>()

/**
 * The node of the option a choice took, typed as the options' common type.
 */
@Suppress("UNCHECKED_CAST")
fun <N : Node> Choice2Node<N, N>.inferCommonNode(): N = node as N

/**
 * Whether the whole string parses.
 */
infix fun String.matches(parser: Parser<*>): Boolean = try {
    // Parsing starts at the beginning and counts as a match only when no input remains. So a
    // parser for "a" run on "ab" gives false, although the prefix parsed.
    parser.parse(ParserContext.fromString(this)).second.isEmpty()
} catch (e: ParserException) {
    // Only ParserException becomes false; any other exception thrown by the parser still
    // propagates to the caller.
    false
}
