// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.maybe

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

class MaybeNode<out N : Node>(val node: N?, override val context: NodeContext) : Node()
