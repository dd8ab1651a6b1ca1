package ai.grazie.code.insight.psi

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children

fun SyntaxNode.elementTypeIn(types: TokenSet): Boolean = type in types

fun SyntaxNode.getTextAsStr(): String = text

/**
 * Visits the receiver and its descendants in pre-order; a node failing [filter] is skipped with its whole subtree.
 */
fun SyntaxNode.visitDescendants(filter: (SyntaxNode) -> Boolean, visitor: (SyntaxNode) -> Unit) {
    // A rejected node's subtree is not visited, so the filter prunes rather than merely hides.
    if (!filter(this)) return
    visitor(this)
    // Recursive, so the stack depth grows with the tree depth.
    children().forEach { it.visitDescendants(filter, visitor) }
}
