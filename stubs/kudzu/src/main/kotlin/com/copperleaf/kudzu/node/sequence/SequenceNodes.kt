// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.sequence

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

data class Sequence2Node<out N1 : Node, out N2 : Node>(override val context: NodeContext, val node1: N1, val node2: N2) : Node()

data class Sequence3Node<out N1 : Node, out N2 : Node, out N3 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3) : Node()

data class Sequence4Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4) : Node()

data class Sequence5Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4, val node5: N5) : Node()

data class Sequence6Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4, val node5: N5, val node6: N6) : Node()

data class Sequence7Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4, val node5: N5, val node6: N6, val node7: N7) : Node()

data class Sequence8Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4, val node5: N5, val node6: N6, val node7: N7, val node8: N8) : Node()

data class Sequence9Node<out N1 : Node, out N2 : Node, out N3 : Node, out N4 : Node, out N5 : Node, out N6 : Node, out N7 : Node, out N8 : Node, out N9 : Node>(override val context: NodeContext, val node1: N1, val node2: N2, val node3: N3, val node4: N4, val node5: N5, val node6: N6, val node7: N7, val node8: N8, val node9: N9) : Node()

class SequenceNNode(override val context: NodeContext, val nodeList: List<Node>) : Node()
