/*
 * Defines the fatal well-formedness errors an XML parser can report. Each error carries the source
 * range where it was found, an optional underlying cause, and any names or limits its message
 * needs. Every variant implements both WellFormednessViolation and Violation.Fatal. Code can
 * therefore match on the sealed interface and still reach whatever Fatal and Violation handling
 * applies. Each message is a computed getter, so the text is rebuilt from the stored fields on
 * every read.
 */
package org.zalvifen.lib.xml.parser.violation

import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.xml.XmlEncoding
import org.zalvifen.lib.xml.XmlVersion
import org.zalvifen.lib.xml.parser.violation.Violation.Fatal

/**
 * Because the interface is sealed, a `when` over it needs no else branch once every variant below
 * is covered; adding a variant breaks such exhaustive matches.
 */
sealed interface WellFormednessViolation : Violation {
    class UnrecognizedVersion(
        val versionStr: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        /**
         * The accepted list comes from XmlVersion.entries in declaration order, each quoted
         * through its toString. The message therefore follows the enum with no list kept here.
         */
        override val message: String
            get() = "Version '$versionStr' is not recognized by this parser." +
                    " Recognized versions are: ${XmlVersion.entries.joinToString(", ") { "\"$it\"" }}"
    }

    class UnrecognizedEncoding(
        val encName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        /**
         * The list mirrors XmlEncoding.entries in the same way, so adding an encoding to the enum
         * updates this text automatically.
         */
        override val message: String
            get() = "Encoding '$encName' is not recognized by this parser." +
                    " Recognized encodings are: ${XmlEncoding.entries.joinToString(", ") { "\"$it\"" }}"
    }

    /**
     * This covers a reference whose syntax is malformed, while UndeclaredGeneralEntityReferenced
     * covers a well-formed reference to a name with no declaration.
     */
    class InvalidGeneralEntityRef(
        val entityName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "General entity '$entityName' is not a valid reference format"
    }

    class UndeclaredGeneralEntityReferenced(
        val entityName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "General entity '$entityName' was referenced but not declared"
    }

    class InvalidParameterEntityRef(
        val entityName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Parameter entity '$entityName' is not a valid reference format"
    }

    class UndeclaredParameterEntityReferenced(
        val entityName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Parameter entity '$entityName' was referenced but not declared"
    }

    /**
     * entityGraphStr is inserted verbatim, so the caller decides how the recursion chain is
     * rendered.
     */
    class InfiniteEntityRecursion(
        val entityGraphStr: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Infinite entity recursion detected: $entityGraphStr"
    }

    /**
     * The limit is a UInt, so it prints as an unsigned decimal. For example, 3000000000 prints as
     * written, not as a negative Int.
     */
    class MaxDocumentSizeExceeded(
        val maxDocumentSize: UInt,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Maximum document size of $maxDocumentSize bytes was exceeded"
    }

    /**
     * This is kept apart from MaxDocumentSizeExceeded because it reports the limit on expanded
     * entity text, not on the raw input.
     */
    class MaxExpansionSizeExceeded(
        val maxExpansionSize: UInt,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Maximum expansion size of $maxExpansionSize bytes was exceeded"
    }

    /**
     * Only the range is stored, so the location of the leftover input lives entirely in
     * sourceRange.
     */
    class RemainingInputLeft(
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Remaining input left"
    }

    class NoProductionRuleMatched(
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Failed to match input to a production rule"
    }

    /**
     * Both names are wrapped in tag syntax. For example, startTagName "a" and endTagName "b" give
     * "<a> vs </b>".
     */
    class ElementTypeMismatch(
        val startTagName: String,
        val endTagName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Element names in start and end tag mismatch: <$startTagName> vs </$endTagName>"
    }

    /**
     * Only the repeated name is kept, so sourceRange is the sole way to locate the second
     * occurrence.
     */
    class DuplicateAttribute(
        val attributeName: String,
        override val sourceRange: SourceRange,
        override val cause: Throwable? = null
    ) : WellFormednessViolation, Fatal {
        override val message: String
            get() = "Attribute '$attributeName' must not occur more than once within an element."
    }
}
