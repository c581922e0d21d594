package org.zalvifen.lib.xml.parser.violation

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.XmlAttributeValue
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl

/**
 * An attribute value that its declaration does not allow, found where [FaultSite] says.
 */
sealed interface InvalidAttributeValueViolation : ValidityViolation {

    /**
     * Where the value was found: on an element, or as the fixed or default value of a declaration.
     */
    enum class FaultSite {
        AT_ELEM,
        AT_DECL_FIXED,
        AT_DECL_DEFAULT,
    }

    class NormalAttr(val elementName: String, val attributeName: String, val type: XmlAttributeDecl.Type, val rawValue: String, val faultSite: FaultSite, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, InvalidAttributeValueViolation {
        override val message get() = "Value '$rawValue' of attribute '$attributeName' of element <$elementName> is not valid for type $type ($faultSite)"
    }

    class FixedAttr(val elementName: String, val attributeName: String, val type: XmlAttributeDecl.Type, val fixedValue: XmlAttributeValue, val value: XmlAttributeValue, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, InvalidAttributeValueViolation {
        override val message get() = "Attribute '$attributeName' of element <$elementName> is fixed to '${fixedValue.text}', but has the value '${value.text}'"
    }
}
