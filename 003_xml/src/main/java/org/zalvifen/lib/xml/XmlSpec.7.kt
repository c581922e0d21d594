package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice3Node
import com.copperleaf.kudzu.node.choice.Choice9Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.maybe.MaybeNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.sequence.Sequence5Node
import com.copperleaf.kudzu.node.sequence.Sequence6Node
import com.copperleaf.kudzu.node.sequence.Sequence8Node
import com.copperleaf.kudzu.node.text.TextNode
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.lazy.LazyParser
import com.copperleaf.kudzu.parser.mapped.MappedParser
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.parser.CodePointNode
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.validateAttributeValue
import org.zalvifen.lib.xml.parser.XmlParser
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.ValidityViolation

/**
 * Holds the functions that turn parsed DTD and XML declaration nodes into content specs,
 * attribute declarations, attribute types, attribute presences, XML metadata and quoted
 * string values.
 */
public class XmlSpec {

    internal companion object {

        private lateinit var name: MappedParser<Sequence2Node<CodePointNode, ManyNode<CodePointNode>>, String>

        private lateinit var attType: LazyParser<ValueNode<XmlAttributeDecl.Type>>

        // Sequence nodes destructure their node context first, so componentN() yields the (N-1)th child.

        fun mixedContent(
            ctx: XmlParserContext,
            node: Choice2Node<*, out Sequence2Node<out ManyNode<out Sequence4Node<*, *, ValueNode<String>, *>>, *>>,
        ): XmlContentSpec.MIXED_CONTENT = when (node) {
            is Choice2Node.Option1 -> XmlContentSpec.MIXED_CONTENT()
            is Choice2Node.Option2 -> {
                // component2() is the first child of the option's sequence, the repeated list of
                // names.
                val elementListNode = node.node.component2()

                val set = buildSet {
                    // Set iteration keeps insertion order, so names appear in the spec in the
                    // order they were declared.
                    elementListNode.nodeList.forEach { node ->
                        val name = node.component4()
                            .value

                        // Duplicate names are reported but not added twice, so the set keeps one
                        // entry per name and parsing carries on. The range is whatever the context
                        // reports at mapping time, which is not necessarily the position of the
                        // duplicate.
                        if (!add(name)) {
                            ctx.reports.add(
                                ValidityViolation.DuplicateNameInMixedContentDeclaration(
                                    name,
                                    ctx.inferErrorCtx().currentSourceRange(),
                                ),
                            )
                        }
                    }
                }

                // Option1 yields a spec built with no arguments, while Option2 passes the
                // collected names.
                XmlContentSpec.MIXED_CONTENT(set)
            }
        }

        /**
         * component5() is the fourth child, the already mapped mixed content spec.
         */
        fun mixedContentFromSequence(
            ctx: ParserContext,
            node: Sequence4Node<*, *, *, ValueNode<XmlContentSpec.MIXED_CONTENT>>,
        ): XmlContentSpec.MIXED_CONTENT = node.component5()
            .value

        fun attDeclList(
            ctx: XmlParserContext,
            node: Sequence6Node<*, *, ValueNode<String>, ManyNode<ValueNode<Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence>>>, *, *>,
        ): List<XmlAttributeDecl> {
            // component4() and component5() are the third and fourth children: the element name
            // and the attribute definitions.
            val elementNameNode = node.component4()
            val manyNode = node.component5()
            val elementName = elementNameNode.value

            return manyNode.nodeList.map { item ->
                val (attName, attributeType, attPresence) = item.value

                // With strategy NONE, declared fixed and default values are not checked, but the
                // declaration is still built and returned.
                if (ctx.options.validationStrategy != XmlParser.ValidationStrategy.NONE) {
                    // OPTIONAL with no default, and REQUIRED, carry no declared value, so there is
                    // nothing to check.
                    when (attPresence) {
                        is XmlAttributeDecl.Presence.FIXED -> validateAttributeValue(
                            ctx = ctx,
                            elementName = elementName,
                            attributeName = attName,
                            attributeType = attributeType,
                            attributeValue = attPresence.value,
                            faultSite = InvalidAttributeValueViolation.FaultSite.AT_DECL_FIXED,
                        )

                        is XmlAttributeDecl.Presence.OPTIONAL -> attPresence.defaultValue?.let { defaultValue ->
                            validateAttributeValue(
                                ctx = ctx,
                                elementName = elementName,
                                attributeName = attName,
                                attributeType = attributeType,
                                attributeValue = defaultValue,
                                faultSite = InvalidAttributeValueViolation.FaultSite.AT_DECL_DEFAULT,
                            )
                        }

                        is XmlAttributeDecl.Presence.REQUIRED -> Unit
                    }
                }

                XmlAttributeDecl(
                    elementName = elementName,
                    attributeName = attName,
                    attributeType = attributeType,
                    presence = attPresence,
                )
            }
        }

        fun attTriple(
            ctx: ParserContext,
            node: Sequence5Node<out Sequence2Node<*, ValueNode<String>>, *, ValueNode<XmlAttributeDecl.Type>, *, ValueNode<XmlAttributeDecl.Presence>>,
        ): Triple<String, XmlAttributeDecl.Type, XmlAttributeDecl.Presence> {
            // Component indices are one past the child index: the first child wraps the name, and
            // the type and presence are the third and fifth children.
            val wrappedNameNode = node.component2()
            val typeNode = node.component4()
            val valueNode = node.component6()
            // component3() of the wrapper is its second child, the attribute name.
            val nameNode = wrappedNameNode.component3()
            return Triple(nameNode.value, typeNode.value, valueNode.value)
        }

        fun cdataType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.CDATA = XmlAttributeDecl.Type.CDATA

        fun idrefsType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.IDREFS = XmlAttributeDecl.Type.IDREFS

        fun idrefType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.IDREF = XmlAttributeDecl.Type.IDREF

        fun idType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.ID = XmlAttributeDecl.Type.ID

        fun entitiesType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.ENTITIES = XmlAttributeDecl.Type.ENTITIES

        fun entityType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.ENTITY = XmlAttributeDecl.Type.ENTITY

        fun nmtokensType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.NMTOKENS = XmlAttributeDecl.Type.NMTOKENS

        fun nmtokenType(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Type.NMTOKEN = XmlAttributeDecl.Type.NMTOKEN

        fun typeFromChoice9(
            ctx: ParserContext,
            node: Choice9Node<ValueNode<XmlAttributeDecl.Type.CDATA>, ValueNode<XmlAttributeDecl.Type.IDREF>, ValueNode<XmlAttributeDecl.Type.IDREFS>, ValueNode<XmlAttributeDecl.Type.ID>, ValueNode<XmlAttributeDecl.Type.ENTITY>, ValueNode<XmlAttributeDecl.Type.ENTITIES>, ValueNode<XmlAttributeDecl.Type.NMTOKEN>, ValueNode<XmlAttributeDecl.Type.NMTOKENS>, ValueNode<XmlAttributeDecl.Type>>,
        ): XmlAttributeDecl.Type = node.inferCommonValue()

        fun typeFromChoice2(
            ctx: ParserContext,
            node: Choice2Node<ValueNode<XmlAttributeDecl.Type>, ValueNode<XmlAttributeDecl.Type>>,
        ): XmlAttributeDecl.Type = node.inferCommonValue()

        fun notationType(
            ctx: ParserContext,
            node: Sequence8Node<*, *, *, *, ValueNode<String>, *, out ManyNode<out Sequence4Node<*, *, ValueNode<String>, *>>, *>,
        ): XmlAttributeDecl.Type.NOTATION {
            // The capacity counts the leading name plus one per repeated entry. Three names
            // separated by bars give 1 + 2 = 3, in source order.
            val names = buildList(1 + node.component8().nodeList.size) {
                // component6() is the fifth child, the first notation name. component8() is the
                // seventh child, holding the remaining names.
                add(node.component6().value)
                node.component8().nodeList.forEach { next ->
                    add(next.component4().value)
                }
            }

            return XmlAttributeDecl.Type.NOTATION(names)
        }

        fun enumerationType(
            ctx: ParserContext,
            node: Sequence6Node<*, *, out ManyNode<*>, *, out ManyNode<out Sequence4Node<*, *, out ManyNode<*>, *>>, *>,
        ): XmlAttributeDecl.Type.ENUMERATION {
            // Values are taken as raw matched text, not mapped values. The first value is the
            // third child and the rest come from the fifth child's list.
            val values = buildList(1 + node.component6().nodeList.size) {
                add(node.component4().text)
                node.component6().nodeList.forEach { value ->
                    add(value.component4().text)
                }
            }

            return XmlAttributeDecl.Type.ENUMERATION(values)
        }

        fun requiredPresence(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Presence.REQUIRED = XmlAttributeDecl.Presence.REQUIRED

        /**
         * Without a default, attDeclList skips value validation for this presence.
         */
        fun optionalPresence(
            ctx: ParserContext,
            node: TextNode,
        ): XmlAttributeDecl.Presence.OPTIONAL = XmlAttributeDecl.Presence.OPTIONAL()

        /**
         * component4() is the third child, the fixed attribute value.
         */
        fun fixedPresence(
            ctx: ParserContext,
            node: Sequence3Node<*, *, ValueNode<XmlAttributeValue>>,
        ): XmlAttributeDecl.Presence.FIXED = XmlAttributeDecl.Presence.FIXED(
            value = node.component4()
                .value,
        )

        /**
         * component3() is the second child, the choice between REQUIRED, FIXED and OPTIONAL.
         */
        fun presenceFromSequence(
            ctx: ParserContext,
            node: Sequence2Node<*, Choice3Node<ValueNode<XmlAttributeDecl.Presence.REQUIRED>, ValueNode<XmlAttributeDecl.Presence.FIXED>, ValueNode<XmlAttributeDecl.Presence.OPTIONAL>>>,
        ): XmlAttributeDecl.Presence = node.component3()
            .inferCommonValue()

        /**
         * The value may be null, which yields the same result as optionalPresence.
         */
        fun optionalPresenceWithValue(
            ctx: ParserContext,
            node: ValueNode<XmlAttributeValue?>,
        ): XmlAttributeDecl.Presence.OPTIONAL = XmlAttributeDecl.Presence.OPTIONAL(defaultValue = node.value)

        fun presenceFromChoice2(
            ctx: ParserContext,
            node: Choice2Node<ValueNode<XmlAttributeDecl.Presence.REQUIRED>, ValueNode<XmlAttributeDecl.Presence>>,
        ): XmlAttributeDecl.Presence = node.inferCommonValue()

        /**
         * version is null when the optional version part is absent. Encoding is always taken from
         * the third child.
         */
        fun xmlMeta(
            ctx: XmlParserContext,
            node: Sequence5Node<*, MaybeNode<ValueNode<XmlVersion>>, ValueNode<XmlEncoding>, *, *>,
            sourceRange: SourceRange,
        ): XmlMeta = XmlMeta(
            version = node.component3()
                .node?.value,
            encoding = node.component4()
                .value,
            sourceRange = sourceRange,
        )

        /**
         * node.text spans all three children, so whatever the first and last children matched is
         * part of the result.
         */
        fun quotedText(
            ctx: ParserContext,
            node: Sequence3Node<*, *, *>,
        ): String = node.text

        /**
         * Pieces are joined in source order. An empty list yields an empty string.
         */
        fun quotedChars(
            ctx: ParserContext,
            node: Sequence3Node<*, ManyNode<Choice3Node<ValueNode<String>, ValueNode<String>, ValueNode<String>>>, *>,
        ): String = node.component3()
            .nodeList.fold(
                initial = StringBuilder(),
                operation = { sb, next ->
                    sb.append(next.inferCommonValue())
                },
            ).toString()

        fun choiceValue(
            ctx: ParserContext,
            node: Choice2Node<ValueNode<String>, ValueNode<String>>,
        ): String = node.inferCommonValue()
    }
}
