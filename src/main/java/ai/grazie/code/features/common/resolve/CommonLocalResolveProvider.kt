/*
 * Resolves the identifier under the caret to a declaration in the same document, returning at most
 * one position. It parses the document text, finds the identifier node covering the caret, then
 * walks scopes from the innermost outwards. In each scope it looks for a node of a match type that
 * has a direct identifier child with the same text. Subclasses supply the language, parser and
 * token sets, and can override scopeFilter to narrow which nodes of a scope are searched.
 */
package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.LocalResolveProvider
import ai.grazie.code.insight.model.SourcePosition
import ai.grazie.code.insight.psi.elementTypeIn
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import kotlinx.coroutines.runBlocking

/**
 * LocalResolve provider implementation for generic files, that can be parsed by an [FleetPsiParser].
 */
abstract class CommonLocalResolveProvider<Path, Document> constructor(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, Document>,
) : LocalResolveProvider<Path> {
    abstract val language: Language
    abstract val parser: FleetPsiParser
    abstract val identifierType: IElementType
    abstract val scopeDefinitionElementTypes: TokenSet
    abstract val matchNodeTypes: TokenSet

    /**
     * runBlocking blocks the calling thread until the language lookup finishes.
     */
    override fun isApplicable(path: Path): Boolean = runBlocking { languageProvider.language(path) == language }

    override suspend fun resolve(path: Path, caretOffset: Long): List<SourcePosition<Path>> {
        // A document with no readable text resolves to nothing.
        val documentText: String = Documents.textByPath(documentProvider, path)
            ?: return emptyList()

        val node = parse2(parser, documentText)
            .descendants()
            .firstOrNull {
                // Both bounds are inclusive, so an identifier spanning 10 to 13 matches a caret at
                // 13, right after its last character; the first such node in descendant order
                // wins.
                caretOffset >= it.startOffset
                        && caretOffset <= it.endOffset
                        && it.isIdentifier()
            }
            ?: return emptyList()

        val nameUnderCaret = node.text
        // When no ancestor defines a scope, this is null, the scope sequence below is empty and
        // the result is empty.
        val currentScope = node.ancestors()
            .firstOrNull { it.definesScope }

        val context = NodeFilterContext(
            identifierUnderCaret = node,
            documentText = documentText,
        )

        // Walks outwards from the innermost scope to the enclosing ones
        val position = generateSequence(currentScope) { scope -> scope.ancestors().firstOrNull { it != scope && it.definesScope } }
            // For every scope, try to find the matching name identifier
            .firstNotNullOfOrNull { scope ->
                scope.descendants { scopeFilter(it, scope, context) }
                    .filter { it.elementTypeIn(matchNodeTypes) }
                    .firstNotNullOfOrNull { matchNode ->
                        matchNode.nameIdentifiers()
                            .firstOrNull { it.text == nameUnderCaret }
                            ?.let { SourcePosition(path, it.startOffset.toInt()) }
                    }
            }

        // Either an empty list or a single position.
        return listOfNotNull(position)
    }

    protected open fun scopeFilter(
        node: SyntaxNode,
        currentScope: SyntaxNode,
        context: NodeFilterContext
    ): Boolean = notSiblingScope(node, currentScope)

    /**
     * Rejects every scope-defining node except currentScope itself.
     */
    protected open fun notSiblingScope(
        node: SyntaxNode,
        currentScope: SyntaxNode,
    ): Boolean = node == currentScope || !node.definesScope

    private fun SyntaxNode.isIdentifier() = type == identifierType
    private val SyntaxNode.definesScope: Boolean
        get() = elementTypeIn(scopeDefinitionElementTypes)

    /**
     * Only direct children are checked, not deeper descendants.
     */
    private fun SyntaxNode.nameIdentifiers() =
        children().filter { it.isIdentifier() }

    /**
     * Passed to scopeFilter so that overrides can inspect the caret identifier and the full
     * document text.
     */
    data class NodeFilterContext(
        val identifierUnderCaret: SyntaxNode,
        val documentText: String,
    )
}
