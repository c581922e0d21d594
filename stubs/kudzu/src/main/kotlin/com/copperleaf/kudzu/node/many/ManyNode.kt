// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.many

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

class ManyNode<out N : Node>(val nodeList: List<N>, override val context: NodeContext) : Node()
