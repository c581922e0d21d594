package org.zalvifen.lib.xml

import com.copperleaf.kudzu.node.chars.CharNode
import com.copperleaf.kudzu.node.choice.Choice2Node
import com.copperleaf.kudzu.node.choice.Choice6Node
import com.copperleaf.kudzu.node.many.ManyNode
import com.copperleaf.kudzu.node.mapped.ValueNode
import com.copperleaf.kudzu.node.maybe.MaybeNode
import com.copperleaf.kudzu.node.sequence.Sequence2Node
import com.copperleaf.kudzu.node.sequence.Sequence3Node
import com.copperleaf.kudzu.node.sequence.Sequence4Node
import com.copperleaf.kudzu.node.sequence.Sequence6Node
import com.copperleaf.kudzu.node.sequence.Sequence7Node
import com.copperleaf.kudzu.parser.Parser
import com.copperleaf.kudzu.parser.ParserContext
import com.copperleaf.kudzu.parser.chars.CharNotInParser
import org.zalvifen.lib.meta.source.SourceRange
import org.zalvifen.lib.parser.inferCommonValue
import org.zalvifen.lib.parser.map
import org.zalvifen.lib.xml.dtd.XmlAttributeDecl
import org.zalvifen.lib.xml.dtd.XmlDtd
import org.zalvifen.lib.xml.dtd.XmlElementDecl
import org.zalvifen.lib.xml.dtd.XmlEntityDecl
import org.zalvifen.lib.xml.dtd.XmlGeneralEntityDecl
import org.zalvifen.lib.xml.dtd.XmlNotationDecl
import org.zalvifen.lib.xml.dtd.XmlParameterEntityDecl
import org.zalvifen.lib.xml.parser.XmlParser
import org.zalvifen.lib.xml.parser.XmlParserContext
import org.zalvifen.lib.xml.parser.currentSourceRange
import org.zalvifen.lib.xml.parser.failFatalIf
import org.zalvifen.lib.xml.parser.inferErrorCtx
import org.zalvifen.lib.xml.parser.violation.ValidityViolation
import org.zalvifen.lib.xml.parser.violation.Violation
import org.zalvifen.lib.xml.parser.violation.WellFormednessViolation

object XmlSpec {
	private fun encodingDeclUnrecognized(
		encName: String,
		sourceRange: SourceRange,
	): Violation.Fatal {
		return WellFormednessViolation.UnrecognizedEncoding(
			attemptedEncName = encName,
			sourceRange = sourceRange,
		)
	}

	private fun encodingDeclValue(
		ctx: XmlParserContext,
		node: Sequence4Node<*, *, *, *>,
	): XmlEncoding? {
		// Sequence nodes carry their context as the first component, so component N+1 is the Nth
		// child; the same offset holds throughout this object.
		val encName = ((node.component5() as ValueNode<*>).value as String).uppercase()
		// The declared name is upper-cased before lookup, so a match needs entries whose encName
		// is upper-case too. The reported name is this upper-cased form, not the text as written.
		val encoding = XmlEncoding.entries.find { it.encName == encName }
		ctx.failFatalIf(encoding == null) { sourceRange ->
			encodingDeclUnrecognized(
				encName = encName,
				sourceRange = sourceRange,
			)
		}
		return encoding
	}

	private fun systemIdentifierExternal(
		ctx: ParserContext,
		node: Sequence3Node<*, *, *>,
	): XmlIdentifier.External {
		val systemIdentifierNode = node.component4() as ValueNode<*>
		return XmlIdentifier.External(systemLiterals = systemIdentifierNode.value as String)
	}

	private fun systemLiteralValue(
		ctx: ParserContext,
		node: Sequence2Node<*, *>,
	): String {
		val systemLiteralNode = node.component3() as ValueNode<*>
		return systemLiteralNode.value as String
	}

	private fun systemOrPublicValue(
		ctx: ParserContext,
		node: Sequence4Node<*, *, *, *>,
	): XmlIdentifier {
		val publicIdentifierNode = node.component4() as ValueNode<*>
		val maybeSystemIdentifierNode = node.component5() as MaybeNode<*>
		val systemIdentifierNode = maybeSystemIdentifierNode.node as ValueNode<*>?
		return if (systemIdentifierNode != null) {
			XmlIdentifier.External(
				systemLiterals = systemIdentifierNode.value as String,
				publicLiterals = publicIdentifierNode.value as String,
			)
		} else {
			XmlIdentifier.Public(publicLiterals = publicIdentifierNode.value as String)
		}
	}

	private fun inferIdentifier(
		ctx: ParserContext,
		it: Choice2Node<*, *>,
	): XmlIdentifier {
		// Both alternatives must yield an XmlIdentifier for this to succeed.
		return it.inferCommonValue<XmlIdentifier>()
	}

	private fun notationDeclNode(
		ctx: XmlParserContext,
		node: Sequence7Node<*, *, *, *, *, *, *>,
	): XmlNotationDecl {
		val nameNode = node.component4() as ValueNode<*>
		val identifierNode = node.component6() as ValueNode<*>
		return XmlNotationDecl(
			name = nameNode.value as String,
			identifier = identifierNode.value as XmlIdentifier,
		)
	}

	private fun documentNode(
		ctx: XmlParserContext,
		node: Sequence3Node<*, *, *>,
	): XmlDocument {
		val prologNode = node.component2() as ValueNode<*>
		val elementNode = node.component3() as ValueNode<*>
		val miscNode = node.component4() as ManyNode<*>
		@Suppress("UNCHECKED_CAST")
		val (meta, maybeDoctypeDecl) = prologNode.value as Pair<XmlMeta, XmlDoctypeDecl?>
		val rootElement = elementNode.value as XmlElement
		val actualRootElementName = rootElement.name
		// the doctype's root element name wins over the implicit DTD's
		val expectedRootElementName = (maybeDoctypeDecl?.rootElementName ?: ctx.implicitDtd?.rootElementName)
		if (ctx.options.validationStrategy == XmlParser.ValidationStrategy.STRICT) {
			// Under STRICT, a missing declared root name is reported just like a mismatch. The
			// violation is appended to reports rather than thrown, so the document is still built.
			if (expectedRootElementName == null || expectedRootElementName != actualRootElementName) {
				ctx.reports +=
					ValidityViolation.InvalidRootElement(
						actualRootElementName = actualRootElementName,
						expectedRootElementName = expectedRootElementName ?: "(unspecified)",
						sourceRange = ctx.inferErrorCtx().currentSourceRange(),
					)
			}
		}

		return XmlDocument(
			meta = meta,
			dtd =
				XmlDtd(
					rootElementName = expectedRootElementName,
					symbolTable = ctx.symbolTable,
				),
			rootElement = rootElement,
		)
	}

	private fun charText(
		ctx: ParserContext,
		it: CharNode,
	): String {
		return it.text
	}

	private fun entityValueChars(quote: Char): Parser<*> {
		// Stops at '%' and '&' so parameter and entity references are left to other parsers, and
		// at the quote so the literal's closing delimiter is not swallowed.
		return CharNotInParser('%', '&', quote).map { charText(this, it) }
	}

	private fun attributeValueChars(quote: Char): Parser<*> {
		// Stops at '<', '&' and the quote, leaving references and the closing delimiter to other
		// parsers.
		return CharNotInParser('<', '&', quote).map { charText(this, it) }
	}

	private fun doctypeDeclNode(
		ctx: ParserContext,
		node: Sequence2Node<*, *>,
	): XmlDoctypeDecl {
		val doctypeDeclNode = node.component2() as ValueNode<*>
		return doctypeDeclNode.value as XmlDoctypeDecl
	}

	private fun prologPair(
		ctx: ParserContext,
		node: Sequence3Node<*, *, *>,
	): Pair<XmlMeta, XmlDoctypeDecl?> {
		// Throws IllegalArgumentException for any other context, since options are read below.
		require(ctx is XmlParserContext)
		val xmlDeclNode = node.component2() as MaybeNode<*>
		val maybeDoctypeDeclNode = node.component4() as MaybeNode<*>
		// Without an XML declaration, meta falls back to the implicit version with no encoding or
		// standalone value.
		val meta = (xmlDeclNode.node as ValueNode<*>?)?.value as XmlMeta? ?: XmlMeta(version = ctx.options.implicitXmlVersion)
		val doctypeDecl = (maybeDoctypeDeclNode.node as ValueNode<*>?)?.value as XmlDoctypeDecl?
		return meta to doctypeDecl
	}

	private fun xmlMetaFromPrologNode(
		ctx: XmlParserContext,
		node: Sequence6Node<*, *, *, *, *, *>,
		sourceRange: SourceRange,
	): XmlMeta {
		val versionNode = node.component3() as ValueNode<*>
		val maybeEncodingNode = node.component4() as MaybeNode<*>
		val maybeSdNode = node.component5() as MaybeNode<*>

		val version = versionNode.value as XmlVersion
		val encoding = (maybeEncodingNode.node as ValueNode<*>?)?.value as XmlEncoding?
		val standalone = (maybeSdNode.node as ValueNode<*>?)?.value as Boolean?

		return XmlMeta(
			version = version,
			encoding = encoding,
			standalone = standalone,
			sourceRange = sourceRange,
		)
	}

	private fun doctypeDeclFromNode(
		ctx: ParserContext,
		node: Sequence7Node<*, *, *, *, *, *, *>,
	): XmlDoctypeDecl {
		val nameNode = node.component4() as ValueNode<*>
		val maybeExternalIdNode = node.component5() as MaybeNode<*>
		val maybeIntSubsetNode = node.component7() as MaybeNode<*>
		val rootElementName = nameNode.value as String
		val externalIdMaybeNode = maybeExternalIdNode.node as Sequence2Node<*, *>?
		val externalId =
			externalIdMaybeNode?.let {
				// The identifier is the second child of the optional external-ID sequence.
				val externalIdNode = it.component3() as ValueNode<*>
				externalIdNode.value as XmlIdentifier.External
			}
		val intSubsetMaybeNode = maybeIntSubsetNode.node as Sequence3Node<*, *, *>?
		val intSubsetNode =
			intSubsetMaybeNode?.let {
				// The internal subset's DTD is the second child of its optional sequence.
				val internalSubsetNode = it.component3() as ValueNode<*>
				internalSubsetNode.value as XmlDtd
			}
		return XmlDoctypeDecl(
			rootElementName = rootElementName,
			externalId = externalId,
			internalSubset = intSubsetNode,
		)
	}

	private fun emptyDtdForMany(
		ctx: XmlParserContext,
		it: ManyNode<*>,
	): XmlDtd {
		// The many node's content is ignored; declarations have already been folded into
		// ctx.symbolTable by the context steps, and a subset names no root element.
		return XmlDtd(
			rootElementName = null,
			symbolTable = ctx.symbolTable,
		)
	}

	private fun elementContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		val elementNode = node.value as XmlElementDecl
		val updatedSymbolTable = ctx.symbolTable.withElement(elementNode, ctx)
		// The symbol table is replaced in a copied context rather than changed in place, so only
		// parsing that continues with the returned context sees the new declaration.
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun attributesContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		@Suppress("UNCHECKED_CAST")
		val attributes = node.value as List<XmlAttributeDecl>
		val updatedSymbolTable = ctx.symbolTable.withAttributes(attributes, ctx)
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun entityContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		val entityNode = node.value as XmlEntityDecl
		// Exhaustive over the two entity kinds; a further XmlEntityDecl subtype would need its own
		// branch here.
		val updatedSymbolTable =
			when (entityNode) {
				is XmlGeneralEntityDecl -> ctx.symbolTable.withGeneralEntity(entityNode, ctx)
				is XmlParameterEntityDecl -> ctx.symbolTable.withParameterEntity(entityNode, ctx)
			}
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun notationContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		val notationNode = node.value as XmlNotationDecl
		val updatedSymbolTable = ctx.symbolTable.withNotation(notationNode, ctx)
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun processingInstructionContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		val piNode = node.value as XmlProcessingInstruction
		val updatedSymbolTable = ctx.symbolTable.withProcessingInstruction(piNode)
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun commentContext(
		ctx: XmlParserContext,
		node: ValueNode<*>,
	): XmlParserContext {
		val commentNode = node.value as XmlComment
		val updatedSymbolTable = ctx.symbolTable.withComment(commentNode)
		return ctx.copy(symbolTable = updatedSymbolTable)
	}

	private fun choiceValue(
		ctx: ParserContext,
		it: Choice6Node<*, *, *, *, *, *>,
	): Any? {
		return it.inferCommonValue()
	}

	private fun dtdFromSequence(
		ctx: ParserContext,
		node: Sequence2Node<*, *>,
	): XmlDtd {
		// The optional leading node is read but does not affect the result.
		val maybeMetaNode = node.component2() as MaybeNode<*>
		val dtdNode = node.component3() as ValueNode<*>

		val dtd = dtdNode.value as XmlDtd
		return dtd
	}

	private fun emptyDtdForManyAlt(
		ctx: XmlParserContext,
		it: ManyNode<*>,
	): XmlDtd {
		// Same as emptyDtdForMany: the symbol table built so far is the DTD's content.
		return XmlDtd(
			rootElementName = null,
			symbolTable = ctx.symbolTable,
		)
	}
}
