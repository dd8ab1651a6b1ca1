/*
 * Adapts the shared local-resolve logic to Python by supplying a Python parser, the identifier
 * token, the node types that open a scope and the declaration nodes that count as resolve
 * candidates. The base class does the actual resolving. This subclass only widens the scope
 * filter: when the identifier under the caret belongs to a reference whose text starts with
 * "self.", nodes inside a function named __init__, or that function itself, are also accepted.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.common.resolve.plus
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser
import fleet.com.jetbrains.python.psi.PyFileElementType

public class PythonLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider) {
    override val language: Language = Language.python

    override val parser: FleetPsiParser = PythonPsiParser()

    override val identifierType: IElementType = PyTokenTypes.IDENTIFIER

    /**
     * Functions, classes and the file root open scopes, and so does every statement-list type; the
     * imported plus operator merges these into one TokenSet.
     */
    override val scopeDefinitionElementTypes: TokenSet = setOf<IElementType>(
        PyElementTypes.FUNCTION_DECLARATION,
        PyElementTypes.CLASS_DECLARATION,
        PyFileElementType.INSTANCE,
    ) + PyElementTypes.STATEMENT_LISTS

    /**
     * Only these node kinds are offered as resolve candidates: parameters, class and function
     * declarations, assignment targets and assignment expressions.
     */
    override val matchNodeTypes: TokenSet = TokenSet.create(
        PyElementTypes.NAMED_PARAMETER,
        PyElementTypes.CLASS_DECLARATION,
        PyElementTypes.FUNCTION_DECLARATION,
        PyElementTypes.TARGET_EXPRESSION,
        PyElementTypes.ASSIGNMENT_EXPRESSION
    )

    // A "self.x" reference may also resolve to attributes assigned inside __init__.
    override fun scopeFilter(node: SyntaxNode, currentScope: SyntaxNode, context: NodeFilterContext): Boolean =
        super.scopeFilter(node, currentScope, context) || context.identifierUnderCaret.referenceToSelf() && (node.isInitMethod() || node.parent()?.isInitMethod() == true)

    /**
     * Checks the identifier's parent, not the identifier itself, so "self.x" qualifies but a bare
     * "x" or "cls.x" does not; a missing or non-reference parent gives false.
     */
    private fun SyntaxNode.referenceToSelf(): Boolean = this.parent()?.takeIf { it.type == PyElementTypes.REFERENCE_EXPRESSION }?.text?.startsWith("self.") ?: false

    /**
     * The function's name is taken from its first IDENTIFIER child, compared against "__init__".
     */
    private fun SyntaxNode.isInitMethod(): Boolean =
        this.type == PyElementTypes.FUNCTION_DECLARATION && this.findFirstChild(PyTokenTypes.IDENTIFIER)?.text == "__init__"
}
