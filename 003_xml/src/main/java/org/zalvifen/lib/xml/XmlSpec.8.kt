package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.choice.PredictiveChoiceParser
import com.copperleaf.kudzu.parser.mapped.FlatMappedParser
import com.copperleaf.kudzu.parser.sequence.SequenceParser
import com.copperleaf.kudzu.parser.text.LiteralTokenParser

import org.zalvifen.lib.parser.inferCommonNode
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.validateAttributeValue
import org.zalvifen.lib.xml.parser.XmlParser
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.failFatalIf
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

// parses the given parser wrapped in single or double quotes and yields only the inner node
fun <NodeType : Node> QuoteWrappedByParser(
    parser: Parser<NodeType>
) =
    FlatMappedParser(
        PredictiveChoiceParser(
            SequenceParser(LiteralTokenParser("'"), parser, LiteralTokenParser("'")),
            SequenceParser(LiteralTokenParser("\""), parser, LiteralTokenParser("\"")),
        )
    ) { node ->
        val (_, _, parserNode) = node.inferCommonNode()
        parserNode
    }

/**
 * Builds the attribute map of one element keyed by name. Duplicates fail fatally; the validity
 * problems found under validation are only added to reports. Declared defaults and fixed values
 * are filled in at the end.
 */
internal inline fun <reified T : Node> XmlParserContext.buildAndValidateAttributes(
    elementName: NcNameStr,
    attributeNodeList: List<T>,
    mapToAttribute: (T) -> XmlAttribute,
): Map<NcNameStr, XmlAttribute> {
    // An element with no attribute declarations gets an empty map, so under validation every
    // attribute it has counts as undeclared.
    val declaredAttributes = symbolTable.declaredAttributes[elementName] ?: emptyMap()
    if (declaredAttributes.isEmpty() && attributeNodeList.isEmpty()) return emptyMap()
    val validationStrategy = options.validationStrategy
    // This is only a sizing hint. Under LAX the map can grow past the declared count because
    // undeclared attributes are kept.
    return buildMap(capacity = when (validationStrategy) {
        XmlParser.ValidationStrategy.NONE -> attributeNodeList.size
        else -> declaredAttributes.size
    }) {
        attributeNodeList.forEach { attributeNode ->
            val attribute = mapToAttribute(attributeNode)
            // This check runs before any validation, so it applies under every strategy. Defaults
            // are added only after this loop, so a default can never count as a duplicate.
            failFatalIf(containsKey(attribute.name)) {
                WellFormednessViolation.DuplicateAttribute(attribute.name, it)
            }
            when (validationStrategy) {
                XmlParser.ValidationStrategy.NONE -> {
                    // no validations
                }

                else                              -> {
                    // declaration check
                    val decl = declaredAttributes[attribute.name]
                    if (decl == null) {
                        when (validationStrategy) {
                            XmlParser.ValidationStrategy.STRICT -> {
                                // Under STRICT an undeclared attribute is reported and left out of
                                // the map, because the early return skips the insert below.
                                reports += ValidityViolation
                                    .UndeclaredAttributeSpecified(
                                        elementName, attribute.name,
                                        inferErrorCtx().currentSourceRange()
                                    )
                                return@forEach
                            }

                            // Under LAX an undeclared attribute is kept without any value check.
                            XmlParser.ValidationStrategy.LAX    -> {
                                // include attr and return
                                this[attribute.name] = attribute
                                return@forEach
                            }

                            else                                -> throw NoWhenBranchMatchedException()
                        }
                    }

                    // presence checks in decl
                    if (decl.presence is XmlAttributeDecl.Presence.FIXED &&
                        decl.presence.value != attribute.value
                    ) {
                        // On a fixed-value mismatch the type check is skipped, and the given value
                        // is still stored below.
                        reports += InvalidAttributeValueViolation.FixedAttr(
                            elementName, attribute.name, decl.type,
                            decl.presence.value, attribute.value,
                            inferErrorCtx().currentSourceRange()
                        )
                    } else {
                        // if not fixed
                        // value check
                        validateAttributeValue(
                            elementName,
                            attribute.name, decl.type, attribute.value,
                            InvalidAttributeValueViolation.FaultSite.AT_ELEM
                        )
                    }
                }
            }
            // The attribute is stored even after a validity report, since those reports do not
            // stop parsing.
            this[attribute.name] = attribute
        }

        // finally add default/fix attr and check for missed REQUIRED
        if (validationStrategy != XmlParser.ValidationStrategy.NONE) {
            // This runs after all attributes have been specified, so explicit values always win
            // over declared defaults.
            declaredAttributes.forEach { (attributeName, attributeDecl) ->
                when (attributeDecl.presence) {
                    is XmlAttributeDecl.Presence.REQUIRED -> {
                        if (containsKey(attributeName)) return@forEach
                        reports += ValidityViolation.RequiredAttribute(
                            elementName, attributeName,
                            inferErrorCtx().currentSourceRange()
                        )
                    }

                    is XmlAttributeDecl.Presence.OPTIONAL -> {
                        // A null default means no value is supplied. Defaulted values are not
                        // passed through validateAttributeValue.
                        val default = attributeDecl.presence.defaultValue
                        if (!containsKey(attributeName) && default != null) {
                            this[attributeName] = XmlAttribute(attributeName, default)
                        }
                    }

                    is XmlAttributeDecl.Presence.FIXED    -> {
                        val value = attributeDecl.presence.value
                        if (!containsKey(attributeName)) {
                            this[attributeName] = XmlAttribute(attributeName, value)
                        }
                    }
                }
            }
        }
    }
}
