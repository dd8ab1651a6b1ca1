// Stand-in for fleet.com.intellij.psi.tree.IElementType (syntax-tree node types of the fleet parser library).
package fleet.com.intellij.psi.tree

/** A node type; types compare by identity. */
open class IElementType(val debugName: String) {
    override fun toString(): String = debugName
}
