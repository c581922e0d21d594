package org.zalvifen.lib.xml.dtd

import org.zalvifen.lib.parser.matches
import org.zalvifen.lib.xml.XmlSpec
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl.Type
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation
import org.zalvifen.lib.xml.parser.violation.InvalidAttributeValueViolation.FaultSite

/**
 * Checks a value against its declared attribute type and adds a violation to reports instead of
 * throwing. Types other than NMTOKEN, NMTOKENS, ENUMERATION and NOTATION pass without any check
 * here.
 */
internal fun XmlParserContext.validateAttributeValue(
    elementName: String,
    attributeName: String,
    attributeType: Type,
    attributeValue: String,
    faultSite: FaultSite,
) {
    when (attributeType) {
        is Type.NMTOKEN -> {
            if (!(attributeValue matches XmlSpec.nmtoken)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.NMTOKENS -> {
            // The whole value is tested against one pattern for the token list, not split into
            // tokens first.
            if (!(attributeValue matches XmlSpec.nmtokens)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.ENUMERATION -> {
            // Membership uses String equality, so the match is exact and case-sensitive. Nothing
            // is trimmed here, so surrounding spaces make the value fail.
            if (!(attributeValue in attributeType.tokens)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        is Type.NOTATION -> {
            // Only checks the names listed on this attribute, not whether a notation of that name
            // is declared.
            if (!(attributeValue in attributeType.notationNames)) {
                reportAttributeValueError(
                    elementName = elementName,
                    attributeName = attributeName,
                    attributeType = attributeType,
                    attributeValue = attributeValue,
                    faultSite = faultSite,
                )
            }
        }

        else -> Unit
    }
}

/**
 * The source range comes from the parser's current state, so the report points wherever parsing
 * stands at the time of the call.
 */
private fun XmlParserContext.reportAttributeValueError(
    elementName: String,
    attributeName: String,
    attributeType: Type,
    attributeValue: String,
    faultSite: FaultSite,
) {
    reports += InvalidAttributeValueViolation.NormalAttr(
        elementName = elementName,
        attributeName = attributeName,
        type = attributeType,
        rawValue = attributeValue,
        faultSite = faultSite,
        sourceRange = currentSourceRange(inferErrorCtx()),
    )
}
