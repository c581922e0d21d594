// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.mapped

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

class ValueNode<out T>(val value: T, override val context: NodeContext) : Node()
