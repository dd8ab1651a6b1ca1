/*
 * Collects symbol definitions from one file by parsing its text and walking the resulting syntax
 * tree. Subclasses supply the language, the parser and the token sets that drive the walk.
 * isApplicable accepts a path only when its language matches. collectSymbols reads the document
 * and parses it. It then records, for each visited node whose type is in matchedTypes, the text
 * and start offset of its first identifier child. nodeFilter keeps the walk out of subtrees whose
 * type is in ignoredTypes.
 */
package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SymbolCollector
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.getTextAsStr
import ai.grazie.code.insight.psi.visitDescendants
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

@Suppress("UnstableApiUsage")
abstract class CommonSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
) : SymbolCollector<Path> {

    abstract val language: Language
    abstract val identifierType: IElementType
    abstract val ignoredTypes: TokenSet
    abstract val matchedTypes: TokenSet
    abstract suspend fun createParser(): FleetPsiParser

    override suspend fun isApplicable(path: Path): Boolean =
        languageProvider.language(path) == language

    override suspend fun collectSymbols(path: Path): List<SymbolDefinition> {
        // When the document provider has no text for the path, the result is an empty list rather
        // than an error.
        val text = Documents.charsByPath(documentProvider, path) ?: return listOf()
        val result = ArrayList<SymbolDefinition>()
        // A new parser is requested on every call, so subclasses decide whether parsers are
        // reused.
        val parser = createParser()

        val root = parse2(parser, text)
        root.visitDescendants(::nodeFilter) { node ->
            if (node.elementTypeIn(matchedTypes)) {
                // A matched node with no child of identifierType adds nothing to the result.
                val nameIdentifier = node.findFirstChild(identifierType)
                if (nameIdentifier != null) {
                    val name = nameIdentifier.getTextAsStr()
                    // The recorded offset is the identifier's start, not the start of the
                    // enclosing matched node.
                    result.add(SymbolDefinition(name, nameIdentifier.startOffset.toInt()))
                }
            }
        }
        return result
    }

    // Decides which nodes are descended into while collecting symbols.
    protected open fun nodeFilter(node: SyntaxNode): Boolean =
        !node.elementTypeIn(ignoredTypes)
}
