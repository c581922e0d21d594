package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice4Node
import com.copperleaf.kudzu.node.choice.Choice5Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.maybe.MaybeNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.sequence.Sequence5Node
import com.copperleaf.kudzu.node.sequence.Sequence7Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.ParserContext
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.failFatalIf
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

/**
 * Grammar rule mappers that turn parser nodes into XML content, element declarations
 * and content specifications.
 */

private fun nameOf(context: ParserContext, node: Sequence4Node<*, *, *, *>): String
    = (node.component3() as ValueNode<*>).value as String

/**
 * An empty-element tag gives EMPTY content and a null end-tag name, which elementOf treats as
 * matching the start tag.
 */
private fun emptyContentPair(context: ParserContext, node: TextNode) =
    Pair<XmlContent, String?>(XmlContent.EMPTY, null)

private fun contentAndEndTagPair(context: ParserContext, node: Sequence3Node<*, *, *>) =
    Pair<XmlContent, String?>(
        (node.component3() as ValueNode<*>).value as XmlContent,
        (node.component4() as ValueNode<*>).value as String?
    )

private fun attributeOf(node: Sequence2Node<*, *>) = (node.component3() as ValueNode<*>).value as XmlAttribute

private fun endTagMismatch(
    elementName: String,
    endTagName: String,
    sourceRange: SourceRange
) = WellFormednessViolation.ElementTypeMismatch(
    elementName = elementName,
    endTagName = endTagName,
    sourceRange = sourceRange
)

private fun elementOf(context: XmlParserContext, node: Sequence5Node<*, *, *, *, *>, sourceRange: SourceRange): XmlElement {
    val elementName = (node.component3() as ValueNode<*>).value as String
    // Attributes are built and validated before the content and end tag are examined.
    val attributes = buildAndValidateAttributes(
        context,
        elementName,
        (node.component4() as ManyNode<Sequence2Node<*, *>>).nodeList,
        ::attributeOf
    )
    val (content, endTagName) = (node.component6() as Choice2Node<*, *>)
        .inferCommonValue<Choice2Node<*, *>, Pair<XmlContent, String?>>()
    // An empty-element tag has no end tag, so it always matches its own name
    failFatalIf(context, endTagName ?: elementName != elementName) {
        endTagMismatch(
            elementName = elementName,
            endTagName = endTagName ?: elementName,
            sourceRange = it
        )
    }
    // The declaration is looked up only after the end tag has been checked. The content is then
    // validated against it.
    val elementDecl = context.symbolTable.getElementDecl(elementName, context)
    return XmlElement(
        elementName,
        attributes,
        content.validatedWith(elementDecl, context),
        sourceRange
    )
}

private fun charDataNodeOf(context: ParserContext, node: ValueNode<*>) = charDataOf(node.value as String)

private fun mixedContentOf(context: XmlParserContext, node: Sequence2Node<*, *>): XmlContent {
    val firstCharDataNode = node.component2() as MaybeNode<*>
    val manyRestNode = node.component3() as ManyNode<*>

    // Partials keep document order: the optional leading character data, then each item followed
    // by its optional character data.
    val partials = ArrayList<XmlContent.Partial>()
    (firstCharDataNode.node as ManyNode<*>?)?.let { charDataNode -> partials.add(charDataOf(charDataNode.text)) }

    for (nthNode in manyRestNode.nodeList) {
        val node = nthNode as Sequence2Node<*, *>
        val choiceNode = node.component2() as Choice5Node<*, *, *, *, *>
        val nthCharDataNode = node.component3() as MaybeNode<*>

        val partial = choiceNode.inferCommonValue<Choice5Node<*, *, *, *, *>, XmlContent.Partial>()
        partials.add(partial)
        (nthCharDataNode.node as ManyNode<*>?)?.let { charDataNode -> partials.add(charDataOf(charDataNode.text)) }
    }
    // Merge adjacent character data into a single partial
    val partialsDeduplicated = partials.fold(
        ArrayList<XmlContent.Partial>()
    ) { acc, curr ->
        val last = acc.lastOrNull()
        // Adjacent character data is merged through combinedWith, so CharData "a", CharData "b",
        // Element, CharData "c" yields three partials: "a"+"b", Element, "c". An element between
        // two runs keeps them apart.
        if (last is XmlContent.CharData && curr is XmlContent.CharData) {
            acc[acc.size - 1] = last.combinedWith(curr)
        } else {
            acc.add(curr)
        }
        acc
    }.toList()
    return XmlContent(partialsDeduplicated)
}

private fun elementDeclOf(context: XmlParserContext, node: Sequence7Node<*, *, *, *, *, *, *>) =
    XmlElementDecl(
        (node.component4() as ValueNode<*>).value as String,
        (node.component6() as ValueNode<*>).value as XmlContentSpec
    )

private fun emptySpec(context: ParserContext, node: TextNode) = XmlContentSpec.EMPTY
private fun anySpec(context: ParserContext, node: TextNode) = XmlContentSpec.ANY

private fun checkedContentSpec(
    context: XmlParserContext,
    node: Choice4Node<*, *, *, *>
): XmlContentSpec {
    val contentSpec = node.inferCommonValue<Choice4Node<*, *, *, *>, XmlContentSpec>()
    // A non-deterministic model is only reported, not fatal. Parsing continues and the spec is
    // still returned unchanged.
    if (!contentSpec.isDeterministic()) {
        context.reports.add(ValidityViolation.NonDeterministicContentModel(
            nodePrintValue = node.text,
            sourceRange = inferErrorCtx(context).currentSourceRange()
        ))
    }

    return contentSpec
}

private fun quantifierOf(
    context: ParserContext,
    maybeNode: MaybeNode<*>
) =
    (maybeNode.node as CharNode?)?.text.orEmpty()
        .let { representation -> XmlContentSpec.Quantifier.entries.firstOrNull { it.representation == representation } }
        ?: throw IllegalArgumentException("Should not be reachable")

private fun groupWithQuantifier(context: ParserContext, group: Sequence2Node<*, *>): XmlContentSpec.ELEMENT_CONTENT {
    val choiceOrSeq = (group.component2() as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT
    val quantifier = (group.component3() as ValueNode<*>).value as XmlContentSpec.Quantifier
    // The copy keeps the child list and only replaces the quantifier. Any other ELEMENT_CONTENT
    // kind fails here.
    return when (choiceOrSeq) {
        is XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
        is XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
        else -> error("unreachable")
    }
}

private fun particleWithQuantifier(
    context: ParserContext,
    particle: Sequence2Node<*, *>
): XmlContentSpec.ELEMENT_CONTENT {
    val contentNode = particle.component2() as Choice2Node<*, *>
    val quantifierNode = particle.component3() as ValueNode<*>
    val quantifier = quantifierNode.value as XmlContentSpec.Quantifier
    // Option1 is a bare name, which becomes an ELEMENT carrying the quantifier. Option2 is a
    // nested list that gets the quantifier copied onto it.
    val content = when(contentNode) {
        is Choice2Node.Option1 ->
            XmlContentSpec.ELEMENT_CONTENT.ELEMENT(
                name = (contentNode.node as ValueNode<*>).value as String,
                quantifier = quantifier
            )
        is Choice2Node.Option2 -> {
            when (val choiceOrSeq = (contentNode.node as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT) {
                is XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
                is XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST -> choiceOrSeq.copy(quantifier = quantifier)
                else -> error("unreachable")
            }
        }
    }
    return content
}

private fun sequenceOrChoiceParticles(context: ParserContext, particles: Sequence5Node<*, *, *, *, *>): XmlContentSpec.ELEMENT_CONTENT {
    val particle1 = (particles.component4() as ValueNode<*>).value as XmlContentSpec.ELEMENT_CONTENT
    val particlesNode = particles.component6() as Choice3Node<*, *, *>
    return when(particlesNode) {
        is Choice3Node.Option1 -> {
            // With only the first particle present, it is wrapped as a one-element SEQUENCE_LIST.
            XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST(listOf(particle1))
        }
        is Choice3Node.Option2 -> {
            val many62Node = (particlesNode.node as Sequence2Node<*, *>).node1 as ManyNode<*>
            // The capacity is the first particle plus each repeated one. Two repeats give a list
            // of three, with particle1 first and source order kept.
            val list = buildList<XmlContentSpec.ELEMENT_CONTENT>(1 + many62Node.nodeList.size) {
                add(particle1)
                for (particleNSeqNode in many62Node.nodeList) {
                    val particleNNode = (particleNSeqNode as Sequence4Node<*, *, *, *>).component4() as ValueNode<*>
                    add(particleNNode.value as XmlContentSpec.ELEMENT_CONTENT)
                }
            }
            // This option builds a CHOICE_LIST, while Option3 builds the same list as a
            // SEQUENCE_LIST.
            XmlContentSpec.ELEMENT_CONTENT.CHOICE_LIST(list)
        }
        is Choice3Node.Option3 -> {
            val many62Node = (particlesNode.node as Sequence2Node<*, *>).node1 as ManyNode<*>
            val list = buildList<XmlContentSpec.ELEMENT_CONTENT>(1 + many62Node.nodeList.size) {
                add(particle1)
                for (particleNSeqNode in many62Node.nodeList) {
                    val particleNNode = (particleNSeqNode as Sequence4Node<*, *, *, *>).component4() as ValueNode<*>
                    add(particleNNode.value as XmlContentSpec.ELEMENT_CONTENT)
                }
            }
            XmlContentSpec.ELEMENT_CONTENT.SEQUENCE_LIST(list)
        }
    }
}
