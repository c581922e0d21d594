/*
 * Defines the closed set of validity problems the XML parser can report, one class for each kind.
 * Each class keeps the names involved, a SourceRange and an optional cause. Its message is built
 * from those fields. Each class also picks one of the Violation.Fatal, Error or Warning subtypes,
 * which sets its report level. Because the interface is sealed, a `when` over ValidityViolation
 * must cover every subtype.
 */
package org.zalvifen.lib.xml.parser.violation

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.XmlContent

sealed interface ValidityViolation : Violation {

    /**
     * Fatal, and it holds no names of its own, so its message points to the report list for the
     * individual violations.
     */
    class WellFormedButInvalid(override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Fatal, ValidityViolation {
        /**
         * The message is a getter, so it is rebuilt from the current fields on every read.
         */
        override val message get() = "Document is well-formed, but validation failed, see report list for details"
    }

    /**
     * Under STRICT validation an element must be declared before it is used.
     */
    class UndeclaredElement(val elementName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Fatal, ValidityViolation {
        /**
         * Unlike the other classes here except WellFormedButInvalid, this one is Fatal rather than
         * Error or Warning.
         */
        override val message get() = "Element <$elementName> is used, but was not declared"
    }

    /**
     * Error severity, while duplicate attribute and entity declarations below are only Warnings
     * whose messages say the repeat is ignored.
     */
    class DuplicateElementDeclaration(val elementName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Element <$elementName> was already declared"
    }

    /**
     * contentModel is placed in the message verbatim, inside single quotes.
     */
    class NonDeterministicContentModel(val contentModel: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Content model '$contentModel' is non-deterministic"
    }

    class ElementDeclarationProperGroupPENesting(val TODO: Unit, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message: String get()= TODO()
    }

    class DuplicateNameInMixedContentDeclaration(val duplicateName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Name '$duplicateName' appears more than once in mixed content declaration"
    }

    /**
     * Warning severity; the message tells the reader the later declaration for the same element
     * and attribute is ignored.
     */
    class DuplicateAttributeDeclaration(val forElementName: String, val attributeName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Warning, ValidityViolation {
        override val message get() = "Attribute '$attributeName' was already declared for element '$forElementName', this declaration will be ignored"
    }

    /**
     * forElementName is the element named by the attribute declaration that was not declared
     * earlier.
     */
    class AttributeReferencesUndeclaredElement(val forElementName: String, val attributeName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Warning, ValidityViolation {
        override val message get() = "Attribute '$attributeName' references element '$forElementName' which was not declared before"
    }

    /**
     * General and parameter entities get separate classes, so each message names which kind of
     * entity was repeated.
     */
    class DuplicateGeneralEntityDeclaration(val entityName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Warning, ValidityViolation {
        override val message get() = "General entity '$entityName' was already declared, ignoring this declaration"
    }

    class DuplicateParameterEntityDeclaration(val entityName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Warning, ValidityViolation {
        override val message get() = "Parameter entity '$entityName' was already declared, ignoring this declaration"
    }

    /**
     * Error severity, unlike the duplicate entity declarations above, which are Warnings.
     */
    class DuplicateNotationDeclaration(val notationName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Notation '$notationName' was already declared"
    }

    /**
     * For actual "b" and expected "a", the message reads: Invalid root element 'b', expected: 'a'.
     */
    class InvalidRootElement(val actualRootElementName: String, val expectedRootElementName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Invalid root element '$actualRootElementName', expected: '$expectedRootElementName'"
    }

    /**
     * invalidPartial goes into the message through its toString.
     */
    class InvalidElementContent(val elementDeclName: String, val invalidPartial: XmlContent.Partial, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Element content for <$elementDeclName> is invalid, offending partial: $invalidPartial"
    }

    /**
     * Raised for an attribute present on an element but not declared for it; RequiredAttribute
     * covers the reverse case.
     */
    class UndeclaredAttributeSpecified(val elementName: String, val attributeName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Element <$elementName> specifies attribute '$attributeName', which is not declared for this element"
    }

    /**
     * Reports a declared-required attribute that is absent from the element.
     */
    class RequiredAttribute(val elementName: String, val attributeName: String, override val sourceRange: SourceRange, override val cause: Throwable? = null) : Violation.Error, ValidityViolation {
        override val message get() = "Element <$elementName> requires attribute '$attributeName', but was missing"
    }
}
