// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.choice

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

/** The option a choice took; [node] is what it parsed. */
abstract class ChoiceNode : Node() {
    abstract val node: Node
}

sealed class Choice2Node<out N1 : Node, out N2 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node>(override val node: N1, override val context: NodeContext) : Choice2Node<N1, N2>()
    class Option2<out N1 : Node, out N2 : Node>(override val node: N2, override val context: NodeContext) : Choice2Node<N1, N2>()
}

sealed class Choice3Node<out N1 : Node, out N2 : Node, out N3 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node>(override val node: N1, override val context: NodeContext) : Choice3Node<N1, N2, N3>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node>(override val node: N2, override val context: NodeContext) : Choice3Node<N1, N2, N3>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node>(override val node: N3, override val context: NodeContext) : Choice3Node<N1, N2, N3>()
}

sealed class Choice4Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node>(override val node: N1, override val context: NodeContext) : Choice4Node<N1, N2, N3, N4>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node>(override val node: N2, override val context: NodeContext) : Choice4Node<N1, N2, N3, N4>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node>(override val node: N3, override val context: NodeContext) : Choice4Node<N1, N2, N3, N4>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node>(override val node: N4, override val context: NodeContext) : Choice4Node<N1, N2, N3, N4>()
}

sealed class Choice5Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val node: N1, override val context: NodeContext) : Choice5Node<N1, N2, N3, N4, N5>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val node: N2, override val context: NodeContext) : Choice5Node<N1, N2, N3, N4, N5>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val node: N3, override val context: NodeContext) : Choice5Node<N1, N2, N3, N4, N5>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val node: N4, override val context: NodeContext) : Choice5Node<N1, N2, N3, N4, N5>()
    class Option5<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val node: N5, override val context: NodeContext) : Choice5Node<N1, N2, N3, N4, N5>()
}

sealed class Choice6Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N1, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N2, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N3, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N4, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
    class Option5<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N5, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
    class Option6<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val node: N6, override val context: NodeContext) : Choice6Node<N1, N2, N3, N4, N5, N6>()
}

sealed class Choice7Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N1, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N2, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N3, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N4, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option5<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N5, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option6<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N6, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
    class Option7<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val node: N7, override val context: NodeContext) : Choice7Node<N1, N2, N3, N4, N5, N6, N7>()
}

sealed class Choice8Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N1, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N2, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N3, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N4, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option5<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N5, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option6<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N6, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option7<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N7, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
    class Option8<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val node: N8, override val context: NodeContext) : Choice8Node<N1, N2, N3, N4, N5, N6, N7, N8>()
}

sealed class Choice9Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node> : ChoiceNode() {
    class Option1<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N1, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option2<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N2, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option3<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N3, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option4<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N4, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option5<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N5, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option6<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N6, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option7<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N7, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option8<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N8, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
    class Option9<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val node: N9, override val context: NodeContext) : Choice9Node<N1, N2, N3, N4, N5, N6, N7, N8, N9>()
}
