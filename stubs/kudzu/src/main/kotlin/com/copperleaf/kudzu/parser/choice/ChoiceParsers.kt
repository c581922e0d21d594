// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.choice

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.choice.*
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.ParserException

/** Predictive: the first option whose predict is true is parsed; none predicting is a failure. */
enum class ChoiceStrategy { Predictive }

private suspend fun <N : Node> DeepRecursiveScope<*, *>.choose(
    parser: Parser<N>,
    options: List<Parser<Node>>,
    input: ParserContext,
    wrap: (Int, Node, NodeContext) -> N,
): Pair<N, ParserContext> {
    val index = options.indexOfFirst { it.predict(input) }
    if (index < 0) throw ParserException("No option of the choice matched", parser, input)
    val (node, rest) = options[index].parse.callRecursive(input)
    return wrap(index, node, NodeContext(input, rest)) to rest
}

class Choice2Parser<N1 : Node, N2 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice2Node<N1, N2>> {
    private val options = listOf(p1, p2)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice2Node<N1, N2>, ParserContext>> { input ->
        choose(this@Choice2Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice2Node.Option1(node as N1, ctx)
                1 -> Choice2Node.Option2(node as N2, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>) =
    Choice2Parser(p1, p2, ChoiceStrategy.Predictive)

class Choice3Parser<N1 : Node, N2 : Node, N3 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice3Node<N1, N2, N3>> {
    private val options = listOf(p1, p2, p3)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice3Node<N1, N2, N3>, ParserContext>> { input ->
        choose(this@Choice3Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice3Node.Option1(node as N1, ctx)
                1 -> Choice3Node.Option2(node as N2, ctx)
                2 -> Choice3Node.Option3(node as N3, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>) =
    Choice3Parser(p1, p2, p3, ChoiceStrategy.Predictive)

class Choice4Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice4Node<N1, N2, N3, N4>> {
    private val options = listOf(p1, p2, p3, p4)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice4Node<N1, N2, N3, N4>, ParserContext>> { input ->
        choose(this@Choice4Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice4Node.Option1(node as N1, ctx)
                1 -> Choice4Node.Option2(node as N2, ctx)
                2 -> Choice4Node.Option3(node as N3, ctx)
                3 -> Choice4Node.Option4(node as N4, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>) =
    Choice4Parser(p1, p2, p3, p4, ChoiceStrategy.Predictive)

class Choice5Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice5Node<N1, N2, N3, N4, N5>> {
    private val options = listOf(p1, p2, p3, p4, p5)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice5Node<N1, N2, N3, N4, N5>, ParserContext>> { input ->
        choose(this@Choice5Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice5Node.Option1(node as N1, ctx)
                1 -> Choice5Node.Option2(node as N2, ctx)
                2 -> Choice5Node.Option3(node as N3, ctx)
                3 -> Choice5Node.Option4(node as N4, ctx)
                4 -> Choice5Node.Option5(node as N5, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>) =
    Choice5Parser(p1, p2, p3, p4, p5, ChoiceStrategy.Predictive)

class Choice6Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice6Node<N1, N2, N3, N4, N5, N6>> {
    private val options = listOf(p1, p2, p3, p4, p5, p6)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice6Node<N1, N2, N3, N4, N5, N6>, ParserContext>> { input ->
        choose(this@Choice6Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice6Node.Option1(node as N1, ctx)
                1 -> Choice6Node.Option2(node as N2, ctx)
                2 -> Choice6Node.Option3(node as N3, ctx)
                3 -> Choice6Node.Option4(node as N4, ctx)
                4 -> Choice6Node.Option5(node as N5, ctx)
                5 -> Choice6Node.Option6(node as N6, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>) =
    Choice6Parser(p1, p2, p3, p4, p5, p6, ChoiceStrategy.Predictive)

class Choice7Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice7Node<N1, N2, N3, N4, N5, N6, N7>> {
    private val options = listOf(p1, p2, p3, p4, p5, p6, p7)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice7Node<N1, N2, N3, N4, N5, N6, N7>, ParserContext>> { input ->
        choose(this@Choice7Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice7Node.Option1(node as N1, ctx)
                1 -> Choice7Node.Option2(node as N2, ctx)
                2 -> Choice7Node.Option3(node as N3, ctx)
                3 -> Choice7Node.Option4(node as N4, ctx)
                4 -> Choice7Node.Option5(node as N5, ctx)
                5 -> Choice7Node.Option6(node as N6, ctx)
                6 -> Choice7Node.Option7(node as N7, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>) =
    Choice7Parser(p1, p2, p3, p4, p5, p6, p7, ChoiceStrategy.Predictive)

class Choice8Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>, val p8: Parser<N8>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>> {
    private val options = listOf(p1, p2, p3, p4, p5, p6, p7, p8)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>, ParserContext>> { input ->
        choose(this@Choice8Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice8Node.Option1(node as N1, ctx)
                1 -> Choice8Node.Option2(node as N2, ctx)
                2 -> Choice8Node.Option3(node as N3, ctx)
                3 -> Choice8Node.Option4(node as N4, ctx)
                4 -> Choice8Node.Option5(node as N5, ctx)
                5 -> Choice8Node.Option6(node as N6, ctx)
                6 -> Choice8Node.Option7(node as N7, ctx)
                7 -> Choice8Node.Option8(node as N8, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>, p8: Parser<N8>) =
    Choice8Parser(p1, p2, p3, p4, p5, p6, p7, p8, ChoiceStrategy.Predictive)

class Choice9Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node, N9 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>, val p8: Parser<N8>, val p9: Parser<N9>, val strategy: ChoiceStrategy = ChoiceStrategy.Predictive) : Parser<Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>> {
    private val options = listOf(p1, p2, p3, p4, p5, p6, p7, p8, p9)

    @Suppress("UNCHECKED_CAST")
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>, ParserContext>> { input ->
        choose(this@Choice9Parser, options, input) { index, node, ctx ->
            when (index) {
                0 -> Choice9Node.Option1(node as N1, ctx)
                1 -> Choice9Node.Option2(node as N2, ctx)
                2 -> Choice9Node.Option3(node as N3, ctx)
                3 -> Choice9Node.Option4(node as N4, ctx)
                4 -> Choice9Node.Option5(node as N5, ctx)
                5 -> Choice9Node.Option6(node as N6, ctx)
                6 -> Choice9Node.Option7(node as N7, ctx)
                7 -> Choice9Node.Option8(node as N8, ctx)
                8 -> Choice9Node.Option9(node as N9, ctx)
                else -> error(index)
            }
        }
    }

    override fun predict(input: ParserContext) = options.any { it.predict(input) }
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node, N9 : Node> PredictiveChoiceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>, p8: Parser<N8>, p9: Parser<N9>) =
    Choice9Parser(p1, p2, p3, p4, p5, p6, p7, p8, p9, ChoiceStrategy.Predictive)
