// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.chars

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

class CharNode(val char: Char, override val context: NodeContext) : Node()
