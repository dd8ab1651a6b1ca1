// Stand-in for fleet.com.jetbrains.lang.syntax.SyntaxNode and its traversal extensions (fleet syntax trees);
// nodes are built by fleet.standin.TreeSitterConverter. Offsets are UTF-16 char offsets.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

/** A plain syntax-tree node; nodes compare by identity. */
class SyntaxNode internal constructor(
    val type: IElementType,
    val startOffset: Long,
    val endOffset: Long,
    private val source: String,
) {
    internal var parentNode: SyntaxNode? = null
    internal val childNodes = ArrayList<SyntaxNode>()

    val text: String get() = source.substring(startOffset.toInt(), endOffset.toInt())

    fun parent(): SyntaxNode? = parentNode

    override fun toString(): String = "$type[$startOffset,$endOffset]"
}

fun SyntaxNode.children(): Sequence<SyntaxNode> = childNodes.asSequence()

/** The receiver first, then its parents up to the root. */
fun SyntaxNode.ancestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent() }

/** Pre-order, receiver included: yields every reached node, enters its children only when [filter] passes. */
fun SyntaxNode.descendants(filter: (SyntaxNode) -> Boolean = { true }): Sequence<SyntaxNode> = sequence {
    val stack = ArrayDeque<SyntaxNode>().apply { add(this@descendants) }
    while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        yield(node)
        if (filter(node)) for (i in node.childNodes.indices.reversed()) stack.addLast(node.childNodes[i])
    }
}

fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = childNodes.firstOrNull { it.type == type }
