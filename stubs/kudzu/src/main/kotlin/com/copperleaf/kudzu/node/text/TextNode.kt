// Stand-in for the kudzu parser-combinator library (no registry here serves it): only what this project calls.
package com.copperleaf.kudzu.node.text

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.node.NodeContext

class TextNode(override val context: NodeContext) : Node()
