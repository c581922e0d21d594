// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.parser.sequence

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext
import com.copperleaf.kudzu.node.sequence.*
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext

/** Runs each parser in turn; predicts as its first parser does. */
class SequenceNParser(vararg val parsers: Parser<Node>) : Parser<SequenceNNode> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<SequenceNNode, ParserContext>> { input ->
        var ctx = input
        val nodes = parsers.map { p -> p.parse.callRecursive(ctx).also { ctx = it.second }.first }
        SequenceNNode(NodeContext(input, ctx), nodes) to ctx
    }

    override fun predict(input: ParserContext) = parsers.first().predict(input)
}

class Sequence2Parser<N1 : Node, N2 : Node>(val p1: Parser<N1>, val p2: Parser<N2>) : Parser<Sequence2Node<N1, N2>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence2Node<N1, N2>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        Sequence2Node(NodeContext(c0, c2), n1, n2) to c2
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>) =
    Sequence2Parser(p1, p2)

class Sequence3Parser<N1 : Node, N2 : Node, N3 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>) : Parser<Sequence3Node<N1, N2, N3>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence3Node<N1, N2, N3>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        Sequence3Node(NodeContext(c0, c3), n1, n2, n3) to c3
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>) =
    Sequence3Parser(p1, p2, p3)

class Sequence4Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>) : Parser<Sequence4Node<N1, N2, N3, N4>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence4Node<N1, N2, N3, N4>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        Sequence4Node(NodeContext(c0, c4), n1, n2, n3, n4) to c4
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>) =
    Sequence4Parser(p1, p2, p3, p4)

class Sequence5Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>) : Parser<Sequence5Node<N1, N2, N3, N4, N5>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence5Node<N1, N2, N3, N4, N5>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        val (n5, c5) = p5.parse.callRecursive(c4)
        Sequence5Node(NodeContext(c0, c5), n1, n2, n3, n4, n5) to c5
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>) =
    Sequence5Parser(p1, p2, p3, p4, p5)

class Sequence6Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>) : Parser<Sequence6Node<N1, N2, N3, N4, N5, N6>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence6Node<N1, N2, N3, N4, N5, N6>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        val (n5, c5) = p5.parse.callRecursive(c4)
        val (n6, c6) = p6.parse.callRecursive(c5)
        Sequence6Node(NodeContext(c0, c6), n1, n2, n3, n4, n5, n6) to c6
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>) =
    Sequence6Parser(p1, p2, p3, p4, p5, p6)

class Sequence7Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>) : Parser<Sequence7Node<N1, N2, N3, N4, N5, N6, N7>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence7Node<N1, N2, N3, N4, N5, N6, N7>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        val (n5, c5) = p5.parse.callRecursive(c4)
        val (n6, c6) = p6.parse.callRecursive(c5)
        val (n7, c7) = p7.parse.callRecursive(c6)
        Sequence7Node(NodeContext(c0, c7), n1, n2, n3, n4, n5, n6, n7) to c7
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>) =
    Sequence7Parser(p1, p2, p3, p4, p5, p6, p7)

class Sequence8Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>, val p8: Parser<N8>) : Parser<Sequence8Node<N1, N2, N3, N4, N5, N6, N7, N8>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence8Node<N1, N2, N3, N4, N5, N6, N7, N8>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        val (n5, c5) = p5.parse.callRecursive(c4)
        val (n6, c6) = p6.parse.callRecursive(c5)
        val (n7, c7) = p7.parse.callRecursive(c6)
        val (n8, c8) = p8.parse.callRecursive(c7)
        Sequence8Node(NodeContext(c0, c8), n1, n2, n3, n4, n5, n6, n7, n8) to c8
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>, p8: Parser<N8>) =
    Sequence8Parser(p1, p2, p3, p4, p5, p6, p7, p8)

class Sequence9Parser<N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node, N9 : Node>(val p1: Parser<N1>, val p2: Parser<N2>, val p3: Parser<N3>, val p4: Parser<N4>, val p5: Parser<N5>, val p6: Parser<N6>, val p7: Parser<N7>, val p8: Parser<N8>, val p9: Parser<N9>) : Parser<Sequence9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>> {
    override val parse = DeepRecursiveFunction<ParserContext, Pair<Sequence9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>, ParserContext>> { c0 ->
        val (n1, c1) = p1.parse.callRecursive(c0)
        val (n2, c2) = p2.parse.callRecursive(c1)
        val (n3, c3) = p3.parse.callRecursive(c2)
        val (n4, c4) = p4.parse.callRecursive(c3)
        val (n5, c5) = p5.parse.callRecursive(c4)
        val (n6, c6) = p6.parse.callRecursive(c5)
        val (n7, c7) = p7.parse.callRecursive(c6)
        val (n8, c8) = p8.parse.callRecursive(c7)
        val (n9, c9) = p9.parse.callRecursive(c8)
        Sequence9Node(NodeContext(c0, c9), n1, n2, n3, n4, n5, n6, n7, n8, n9) to c9
    }

    override fun predict(input: ParserContext) = p1.predict(input)
}

fun <N1 : Node, N2 : Node, N3 : Node, N4 : Node, N5 : Node, N6 : Node, N7 : Node, N8 : Node, N9 : Node> SequenceParser(p1: Parser<N1>, p2: Parser<N2>, p3: Parser<N3>, p4: Parser<N4>, p5: Parser<N5>, p6: Parser<N6>, p7: Parser<N7>, p8: Parser<N8>, p9: Parser<N9>) =
    Sequence9Parser(p1, p2, p3, p4, p5, p6, p7, p8, p9)
