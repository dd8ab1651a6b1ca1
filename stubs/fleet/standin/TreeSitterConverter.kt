// Part of the stand-in for the fleet.* parser library (no fleet counterpart): parses with tree-sitter and converts
// its tree into plain SyntaxNodes with PSI-like shapes, as each language's TreeSitterMapping decides.
package fleet.standin

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import java.util.concurrent.ConcurrentHashMap

/** A tree-sitter node seen from its parent; [target] tells that the parent is in a binding-target position. */
class Ctx(
    val kind: String,
    val named: Boolean,
    val parentKind: String?,
    val grandParentKind: String?,
    val field: String?,
    val firstOfKind: Boolean,
    val target: Boolean,
    private val source: String,
    private val start: Int,
    private val end: Int,
) {
    val text: String get() = source.substring(start, end)
}

/**
 * The node becomes a node of [type], or is dropped with its children lifted ([splice]), optionally inside a
 * synthetic [wrapper] node of the same range; [target] marks the node as a binding target for its children.
 */
class Decision(
    val type: IElementType,
    val splice: Boolean = false,
    val wrapper: IElementType? = null,
    val target: Boolean = false,
)

interface TreeSitterMapping {
    fun newLanguage(): TSLanguage
    fun classify(ctx: Ctx): Decision
}

private val genericTypes = ConcurrentHashMap<String, IElementType>()

/** The type of an unmapped tree-sitter kind: never equal to a mapped constant. */
fun genericType(kind: String): IElementType = genericTypes.computeIfAbsent(kind) { IElementType("ts:$it") }

class TreeSitterConverter(private val mapping: TreeSitterMapping, private val source: String) {

    fun convert(): SyntaxNode {
        // A new parser per parse: TSParser is not thread-safe. UTF-16 input makes byte offset / 2 a char offset.
        val parser = TSParser().apply { setLanguage(mapping.newLanguage()) }
        val bytes = source.toByteArray(Charsets.UTF_16LE)
        val tree = parser.parse(ByteArray(1 shl 16), null, { buf, offset, _ ->
            val n = minOf(buf.size, bytes.size - offset).coerceAtLeast(0)
            System.arraycopy(bytes, offset, buf, 0, n)
            n
        }, TSInputEncoding.TSInputEncodingUTF16)
        val tsRoot = tree.rootNode
        val decision = mapping.classify(Ctx(tsRoot.type, true, null, null, null, true, false, source, 0, source.length))
        return node(decision.type, tsRoot).also { addChildren(tsRoot, null, decision.target, it) }
    }

    private fun addChildren(ts: TSNode, parentKind: String?, target: Boolean, out: SyntaxNode) {
        val kind = ts.type
        val seen = HashSet<String>()
        for (i in 0 until ts.childCount) {
            val child = ts.getChild(i)
            if (child.isMissing) continue
            val ctx = Ctx(
                child.type, child.isNamed, kind, parentKind, ts.getFieldNameForChild(i), seen.add(child.type),
                target, source, child.startByte / 2, child.endByte / 2,
            )
            val decision = mapping.classify(ctx)
            if (decision.splice) {
                addChildren(child, kind, decision.target, out)
                continue
            }
            val node = node(decision.type, child)
            addChildren(child, kind, decision.target, node)
            attach(out, decision.wrapper?.let { node(it, child).also { wrapper -> attach(wrapper, node) } } ?: node)
        }
    }

    private fun node(type: IElementType, ts: TSNode) =
        SyntaxNode(type, ts.startByte / 2L, ts.endByte / 2L, source)

    private fun attach(parent: SyntaxNode, child: SyntaxNode) {
        child.parentNode = parent
        parent.childNodes.add(child)
    }
}
