package org.zalvifen.lib.xml.parser

import org.zalvifen.lib.xml.XmlComment
import org.zalvifen.lib.xml.XmlProcessingInstruction
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlContentSpec
import org.zalvifen.lib.xml.dtd.XmlDtdMarkup
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.dtd.XmlParameterEntityDecl
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

/**
 * Represents a 'well-formedness' symbol table for the XML Parser.
 *
 * This symbol table is related to the wellformedness of the
 * document being parsed. It captures the various declared common
 * markupObjects encountered consequentially as part of the
 * 'internal DTD subset' section of the Document Type Declaration tag.
 *
 * Note that all 'markupObjects' must be declared or at least predefined prior
 * to its usage (if any is read) as a prologue or an epilogue.
 *
 * [XML 1.0 Specification - Section '2.8-Prolog and Document Type Declaration']
 */
data class XmlSymbolTable(
    val declaredElements: Map<String, XmlElementDecl>,
    val declaredAttributes: Map<String, Map<String, XmlAttributeDecl>>,
    val declaredGeneralEntities: Map<String, XmlGeneralEntityDecl>,
    val declaredParameterEntities: Map<String, XmlParameterEntityDecl>,
    val declaredNotations: Map<String, XmlNotationDecl>,
    val markupList:List<XmlDtdMarkup>
) {
    /**
     * Traverses through the list of [XmlElementDecl] present across element
     * declarationts and identifies the ones that has no parents
     * (ie. consider this to be the root elements) and returns them as a set.
     */
    fun inferRootElementNames(): Set<String> {
        // Every declared element gets its own empty list, so elements never named as a child still
        // appear and come out as roots. For example, if a contains (b) and b contains only text,
        // the map is a:[], b:[a], and the result is {a}.
        val childrenToParents = declaredElements
                .mapValues { mutableListOf<String>() }

        declaredElements.forEach { (parentElementName, elementDecl) ->
            val contentSpec = elementDecl.contentSpec
            when (contentSpec) {
                is XmlContentSpec.MIXED_CONTENT -> {
                    // A child that is never declared itself is no key, and is skipped.
                    contentSpec.elementNames.forEach { childElementName ->
                        childrenToParents[childElementName]?.add(parentElementName)
                    }
                }

                is XmlContentSpec.ELEMENT_CONTENT -> {
                    // This holds the same rule for element content.
                    contentSpec.inferChildElementNames().forEach { childElementName ->
                        childrenToParents[childElementName]?.add(parentElementName)
                    }
                }

                else -> {

                }
            }
        }
        // An element is a root only if no declared element lists it as a child. An element that
        // only contains itself is therefore not a root, and an empty table gives an empty set.
        return childrenToParents
                .filterValues { it.isEmpty() }
                .keys
    }

    /**
     * Retrieves the element decl. based on the given element name
     * If no such declarations were found, then it's takes an extra
     * action based on the current parsing strategy.
     *
     * @param name element name
     * @param ctx current parsing context
     * @return declarations (if found), else an ANY element decl if lax-parsing,
     * otherwise it fails fatally.
     */
    internal fun getElementDecl(name: String, ctx: XmlParserContext): XmlElementDecl {
        val validationStrategy = ctx.options.validationStrategy
        // With NONE, declared elements are ignored too, and every name gets a fresh ANY decl.
        if (validationStrategy == XmlParser.ValidationStrategy.NONE)
            // if no validation must occur, we're good with just an ANY content
            // spec. as well.
            return XmlElementDecl(name, XmlContentSpec.ANY)

        // Only LAX replaces a missing declaration with ANY. Any other strategy leaves null and
        // reaches the fatal check below.
        val elementDecl = declaredElements[name] ?: if (validationStrategy == XmlParser.ValidationStrategy.LAX)
            XmlElementDecl(name, XmlContentSpec.ANY) else null
        ctx.failFatalIf(elementDecl == null) { sourceRange ->
            ValidityViolation.UndeclaredElement(name, sourceRange)
        }
        return elementDecl
    }

    /**
     * Retrieves the general entity decl. based on the given entity name
     * If no such entry was found, then the list of predefined entities is searched
     * next before marking it as 'fatal violation'
     *
     * @param name entity name
     * @return general entity decl
     */
    internal fun getGeneralEntity(
        name: String,
        ctx: XmlParserContext
    ): XmlGeneralEntityDecl {
        // A declared entity takes priority over a predefined one of the same name, so redeclaring
        // a predefined name shadows it.
        val entity = declaredGeneralEntities[name] ?: XmlEntityDecl.PREDEFINED[name]
        ctx.failFatalIf(entity == null) { sourceRange ->
            WellFormednessViolation.UndeclaredGeneralEntityReferenced(
                name,
                sourceRange
            )
        }
        return entity
    }

    /**
     * Retrieves the parameter entity decl. based on the given entity
     * name.
     *
     * If no such entry was found, this is marked as 'fatal-violation'
     *
     * @param name entity name
     * @return parameter entity decl
     */
    internal fun getParameterEntity(
        name: String,
        ctx: XmlParserContext
    ): XmlParameterEntityDecl {
        val entity = declaredParameterEntities[name]
        ctx.failFatalIf(entity == null) { sourceRange ->
            WellFormednessViolation.UndeclaredParameterEntityReferenced(
                name,
                sourceRange
            )
        }
        return entity
    }

    /**
     * Adds the given element decl. into the table
     *
     * @param elementDecl element decl to be added
     * @return a new instance of this symbol table
     */
    internal fun withElement(
        elementDecl: XmlElementDecl,
        ctx: XmlParserContext
    ): XmlSymbolTable {
        // A repeated element name is reported as an error and the table is returned unchanged. The
        // first declaration stays in effect and the duplicate never reaches markupList.
        if (declaredElements.containsKey(elementDecl.name))
            return this.also {
                ctx.reportError { sourceRange ->
                    ValidityViolation.DuplicateElementDeclaration(
                        elementDecl.name,
                        sourceRange
                    )
                }
            }
        // markupList keeps declarations in the order they were accepted.
        return copy(
            declaredElements = declaredElements + (elementDecl.name to elementDecl),
            markupList = markupList + elementDecl
        )
    }

    /**
     * Adds the given attribute decls. into the table
     *
     * @param attributeDeclList attribute decls to be added
     * @return a new instance of this symbol table
     */
    internal fun withAttributes(
        attributeDeclList: List<XmlAttributeDecl>,
        ctx: XmlParserContext
    ): XmlSymbolTable {
        val acceptedDeclList = mutableListOf<XmlAttributeDecl>()
        // The map starts from the existing attributes, and later lookups see entries added earlier
        // in the same list. This means duplicates inside one call are caught as well.
        val accumulateDecl = buildMap<String, Map<String, XmlAttributeDecl>> {
            putAll(declaredAttributes)
            // An attribute for an undeclared element only produces a warning, and it is still
            // stored.
            attributeDeclList.forEach { attributeDecl ->
                if (!declaredElements.containsKey(attributeDecl.forElementName)) {
                    // note: attribute declaration still gets included in that case
                    // we're just warning that something is wrong here.
                    ctx.reportWarning { sourceRange ->
                        ValidityViolation.AttributeReferencesUndeclaredElement(
                            attributeDecl.forElementName,
                            attributeDecl.name,
                            sourceRange
                        )
                    }
                }

                // The element's attributes are copied into a mutable map and stored back
                // read-only, so maps already held by the previous table are left untouched.
                val declaredElemAttributes = (this[attributeDecl.forElementName] ?: mapOf()).toMutableMap()
                if (declaredElemAttributes.containsKey(attributeDecl.name)) {
                    ctx.reportWarning { sourceRange ->
                        ValidityViolation.DuplicateAttributeDeclaration(
                            attributeDecl.forElementName,
                            attributeDecl.name,
                            sourceRange
                        )
                    }
                } else {
                    declaredElemAttributes[attributeDecl.name] = attributeDecl
                    this[attributeDecl.forElementName] = declaredElemAttributes.toMap()
                    // Only accepted declarations go into markupList, so a duplicate attribute is
                    // warned about and dropped, and the first one wins.
                    acceptedDeclList.add(attributeDecl)
                }
            }
        }
        return copy(
            declaredAttributes = accumulateDecl,
            markupList = markupList + acceptedDeclList
        )
    }

    /**
     * Adds the given entity decl. into the table.
     *
     * @param entityDecl general entity decl. to be added
     * @return a new instance of this symbol table
     */
    internal fun withGeneralEntity(
        entityDecl: XmlGeneralEntityDecl,
        ctx: XmlParserContext
    ): XmlSymbolTable {
        // The duplicate check runs before the Internal requirement below. A repeated name
        // therefore only warns, even if the decl is not Internal, and the first binding is kept.
        if (declaredGeneralEntities.containsKey(entityDecl.name)) {
            return this.also {
                ctx.reportWarning { sourceRange ->
                    ValidityViolation.DuplicateGeneralEntityDeclaration(
                        entityDecl.name,
                        sourceRange
                    )
                }
            }
        }
        // ensure that it is an internal entity
        require(entityDecl is XmlGeneralEntityDecl.Internal)
        return copy(
            declaredGeneralEntities = (declaredGeneralEntities + (entityDecl.name to entityDecl)),
            markupList = markupList + entityDecl
        )
    }

    /**
     * Adds the given parameter entity decl. into the table.
     *
     * @param entityDecl parameter entity decl. to be added
     * @return a new instance of this symbol table
     */
    internal fun withParameterEntity(
        entityDecl: XmlParameterEntityDecl,
        ctx: XmlParserContext
    ): XmlSymbolTable {
        // This follows the same order as for general entities: a duplicate warns and returns
        // before the Internal requirement can throw.
        if (declaredParameterEntities.containsKey(entityDecl.name)) {
            return this.also {
                ctx.reportWarning { sourceRange ->
                    ValidityViolation.DuplicateParameterEntityDeclaration(
                        entityDecl.name,
                        sourceRange
                    )
                }
            }
        }

        // ensure that it is an internal paramter entity
        require(entityDecl is XmlParameterEntityDecl.Internal)
        return copy(
            declaredParameterEntities = declaredParameterEntities + (entityDecl.name to entityDecl),
            markupList = markupList + entityDecl
        )
    }

    /**
     * Adds the given notation decl. into the table
     *
     * @param notationDecl notation decl. to be added
     * @return a new instance of this symbol table
     */
    internal fun withNotation(
        notationDecl: XmlNotationDecl,
        ctx: XmlParserContext
    ): XmlSymbolTable {
        // A duplicate notation is an error rather than a warning, and the first declaration is
        // kept.
        if (declaredNotations.containsKey(notationDecl.name)) {
            return this.also {
                ctx.reportError { sourceRange ->
                    ValidityViolation.DuplicateNotationDeclaration(
                        notationDecl.name,
                        sourceRange
                    )
                }
            }
        }

        return copy(
            declaredNotations = declaredNotations + (notationDecl.name to notationDecl),
            markupList = markupList + notationDecl
        )
    }

    /**
     * Includes the comment in the markup list
     */
    internal fun withComment(comment: XmlComment): XmlSymbolTable {
        // Comments leave the maps unchanged but still make the table unequal to EMPTY.
        return copy(markupList = markupList + comment)
    }

    /**
     * Includes the PI in the markup list
     */
    internal fun withProcessingInstruction(processingInstruction: XmlProcessingInstruction): XmlSymbolTable {
        return copy(markupList = markupList + processingInstruction)
    }


    /**
     * This uses data-class equality over all fields, including markupList, so a table holding only
     * a comment or PI is not empty.
     */
    internal fun isEmpty(): Boolean = this == XmlSymbolTable.EMPTY
    internal fun isNotEmpty(): Boolean = this != XmlSymbolTable.EMPTY

    companion object {
        /**
         * This is built from no markup: all maps and markupList are empty.
         */
        internal val EMPTY: XmlSymbolTable = of()

        /**
         * Factory method for producing an [XmlSymbolTable] from the given
         * arguments [markup].
         */
        fun of(vararg markup: XmlDtdMarkup): XmlSymbolTable {
            val declaredElements = mutableMapOf<String, XmlElementDecl>()
            val declaredAttributes = mutableMapOf<String, MutableMap<String, XmlAttributeDecl>>()
            val declaredGeneralEntities = mutableMapOf<String, XmlGeneralEntityDecl>()
            val declaredParameterEntities = mutableMapOf<String, XmlParameterEntityDecl>()
            val declaredNotations = mutableMapOf<String, XmlNotationDecl>()
            // Unlike the with* methods, this factory throws IllegalArgumentException on any
            // duplicate name instead of reporting it and keeping the first.
            markup.forEach { each ->
                when(each) {
                    is XmlElementDecl -> {
                        require(!declaredElements.containsKey(each.name))
                        declaredElements[each.name] = each
                    }
                    is XmlAttributeDecl -> {
                        declaredAttributes
                                .getOrPut(each.forElementName, { mutableMapOf() })
                                .run {
                                    require(!containsKey(each.name)) {
                                        "No duplicate attribute decls please"
                                    }
                                    this[each.name] = each
                                }
                    }
                    is XmlGeneralEntityDecl -> {
                        require(!declaredGeneralEntities.containsKey(each.name))
                        declaredGeneralEntities[each.name] = each
                    }
                    is XmlParameterEntityDecl -> {
                        require(!declaredParameterEntities.containsKey(each.name))
                        declaredParameterEntities[each.name] = each
                    }
                    is XmlNotationDecl -> {
                        require(!declaredNotations.containsKey(each.name))
                        declaredNotations[each.name] = each
                    }
                    is XmlComment -> {
                        // not currently handled by symbol table
                    }
                    is XmlProcessingInstruction -> {
                        // not currently handled by symbol table
                    }
                }
            }

            // markupList receives all input markup in the given order, including comments and PIs
            // that the maps skip.
            return XmlSymbolTable(
                declaredElements.toMap(),
                declaredAttributes.toMap(),
                declaredGeneralEntities.toMap(),
                declaredParameterEntities.toMap(),
                declaredNotations.toMap(),
                markup.toList()
            )
        }
    }
}
