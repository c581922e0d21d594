/*
 * Wraps the string value of a parsed value node in an XmlAttributeValue and ignores the parser
 * context.
 */
package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.parser.ParserContext

internal object XmlAttributeValueMapper : Function2<ParserContext, ValueNode<String>, XmlAttributeValue> {
    override fun invoke(context: ParserContext, node: ValueNode<String>): XmlAttributeValue {
        return XmlAttributeValue(node.value)
    }
}
