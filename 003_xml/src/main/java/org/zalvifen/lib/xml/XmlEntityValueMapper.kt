/*
 * Wraps the string value of a parsed value node in an XmlEntityValue and ignores the parser
 * context.
 */
package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.ParserContext

internal object XmlEntityValueMapper : Function2<ParserContext, ValueNode<String>, XmlEntityValue> {
    override fun invoke(context: ParserContext, node: ValueNode<String>): XmlEntityValue {
        return XmlEntityValue(node.value)
    }
}
