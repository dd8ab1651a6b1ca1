package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.model.Documents
import ai.grazie.text.TextRange
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.descendants
import kotlin.random.Random

/**
 * Block and scope rules behind the Kotlin and Java splitting helpers. A block is a node with a `{` leaf child and a later
 * `}` leaf child; an offset from just after `{` up to `}` itself lies in it. The scope of an offset is its nearest
 * ancestor accepted by [isScopeOwner] that starts before it.
 */
internal class BlockScopes(private val isScopeOwner: (SyntaxNode) -> Boolean) {
    fun offsetsToCutPoint(
        rangeStart: Int,
        endExclusive: Int,
        strategy: SplittingStrategy,
        endStrategy: SplittingEndStrategy,
        root: SyntaxNode,
        text: String,
        fastForwardNewlines: Boolean,
    ): CutPoint? {
        // Both line-break adjustments happen before the checks below, so emptiness and blankness
        // are judged on the adjusted end.
        val end = advanceThroughLineBreaksIfEnabled(advanceBackThroughLineBreaks(endExclusive, text), text, fastForwardNewlines)
        // No cut when the adjusted range is empty, reversed or only whitespace.
        if (end <= rangeStart || !Documents.isNotBlank(TextRange(rangeStart, end), text)) return null
        return CutPoint(rangeStart, end, strategy).apply {
            this[SPLITTING_END_STRATEGY_KEY] = endStrategy
            this[SUFFIX_STARTS_IN_THE_CHILD_SCOPE_KEY] = suffixStartsInTheChildScope(this, text, root)
            // The single-line test pulls the end back again, so a line break added by
            // fast-forwarding does not make the cut multi-line.
            this[SINGLE_LINE_CUT_KEY] = onTheSameLine(start, advanceBackThroughLineBreaks(end, text), text)
        }
    }

    /**
     * End of the last non-blank content before the closing brace of the innermost block holding [offset]; null without
     * a block or when that end is not after [offset].
     */
    fun findEnclosingBlockEnd(offset: Int, text: String, root: SyntaxNode, fastForwardNewlines: Boolean): Int? {
        val (open, close) = blockAt(root, offset)?.braces() ?: return null
        var end = close
        // In "{ a \n}", open is 1 and close is 5; the walk stops at 3, just after "a". An empty
        // block stops at open.
        while (end > open && text[end - 1].isWhitespace()) end--
        return advanceThroughLineBreaksIfEnabled(end, text, fastForwardNewlines).takeIf { it > offset }
    }

    /**
     * Blocks and scopes are compared by identity. Two offsets outside every block and scope both
     * yield null, so they count as the same.
     */
    fun hasSameBlockAndScope(offset: Int, otherOffset: Int, root: SyntaxNode): Boolean =
        blockAt(root, offset) === blockAt(root, otherOffset) && scopeAt(root, offset) === scopeAt(root, otherOffset)

    /**
     * True when the first non-whitespace character of the suffix lies in a block nested in the block of the cut's start.
     */
    fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean {
        // A suffix of only whitespace, or an empty one, never starts in a child scope.
        val suffixStart = (cut.endExclusive until text.length).firstOrNull { !text[it].isWhitespace() } ?: return false
        val outer = blockAt(root, cut.start)
        val inner = blockAt(root, suffixStart) ?: return false
        // When the start lies in no block, any block holding the suffix start counts as a child.
        return inner !== outer && (outer == null || inner.ancestors().any { it === outer })
    }

    /**
     * The strict < leaves out a node starting exactly at offset, so an offset at a declaration's
     * start belongs to the enclosing scope.
     */
    private fun scopeAt(root: SyntaxNode, offset: Int): SyntaxNode? =
        innermostAt(root, offset).ancestors().firstOrNull { isScopeOwner(it) && it.startOffset < offset }
}

/**
 * The Kotlin and Java splitters' cuts of a parsed text: every node of [root] goes through one sub-splitter per requested
 * strategy, the node-to-cuts function that [subSplitter] makes for it.
 */
internal fun syntaxTreeCuts(
    root: SyntaxNode,
    configuration: SplittingConfiguration.File,
    subSplitter: (SplittingStrategy) -> (SyntaxNode) -> List<CutPoint>,
): List<CutPoint> {
    val subSplitters = configuration.strategies.map(subSplitter)
    // Cuts come node by node in descendant order, and within a node in strategy order. They are
    // neither sorted nor deduplicated.
    return root.descendants().flatMap { node -> subSplitters.flatMap { it(node) } }.toList()
}

/**
 * Offsets [node] contributes for [strategy]: line beginnings and one leaf boundary inside each line for the root,
 * a random inner offset of an identifier or keyword leaf, the start of a block's first statement.
 */
internal fun syntaxTreeCutOffsets(
    strategy: SplittingStrategy,
    node: SyntaxNode,
    root: SyntaxNode,
    text: String,
    random: Random,
): List<Int> = when (strategy) {
    // Only the root contributes, so each line beginning appears once however many nodes the walk
    // visits.
    SplittingStrategy.LineBeginning -> if (node === root) buildLineBounds(text).keys.toList() else emptyList()
    SplittingStrategy.MiddleOfLine -> if (node !== root) emptyList() else {
        val bounds = buildLineBounds(text)
        // distinct keeps a boundary shared by two adjacent leaves from counting twice, and
        // grouping by line start leaves exactly one random boundary per line.
        root.descendants().filter { it.isLeaf() }
            .flatMap { sequenceOf(it.startOffset.toInt(), it.endOffset.toInt()) }
            .filter { isInsideLine(it, bounds) }
            .distinct()
            .groupBy { bounds.lowerKey(it) }
            .values.map { it.random(random) }
    }
    SplittingStrategy.MiddleOfToken -> {
        val token = if (node.isLeaf()) node.text else ""
        // At least two characters are needed for a strictly inner offset. nextInt(1, length) gives
        // 1 to length - 1, so "val" yields start + 1 or start + 2.
        if (token.length >= 2 && token[0].isJavaIdentifierStart() && token.all { it.isJavaIdentifierPart() }) {
            listOf(node.startOffset.toInt() + random.nextInt(1, token.length))
        } else emptyList()
    }
    // Only children between the braces count. With no arrow, indexOfLast gives -1 and nothing is
    // dropped. Leaf statements are skipped in favour of the first non-leaf child.
    SplittingStrategy.BlockBeginning -> listOfNotNull(node.braces()?.let { (open, close) ->
        val inside = node.children().filter { it.startOffset >= open && it.endOffset <= close }.toList()
        // A lambda's statements follow its parameters and arrow.
        inside.drop(inside.indexOfLast { it.isLeaf() && it.text == "->" } + 1)
            .firstOrNull { !it.isLeaf() }?.startOffset?.toInt()
    })
    else -> throw IllegalArgumentException("Unsupported splitting strategy: $strategy")
}

/**
 * A node counts as a leaf only when it has no children at all.
 */
private fun SyntaxNode.isLeaf(): Boolean = children().none()

/**
 * End offset of the `{` and start offset of the `}` when both are leaf children of this node.
 */
private fun SyntaxNode.braces(): Pair<Int, Int>? {
    val open = children().firstOrNull { it.isBrace('{') } ?: return null
    // The last closing brace after the first opening one is taken, so the outer pair of the node
    // wins over any brace leaves between them.
    val close = children().lastOrNull { it.isBrace('}') && it.startOffset >= open.endOffset } ?: return null
    return open.endOffset.toInt() to close.startOffset.toInt()
}

/**
 * Only a one-character leaf counts, so a longer token that starts with a brace is not a brace.
 */
private fun SyntaxNode.isBrace(brace: Char): Boolean = endOffset - startOffset == 1L && isLeaf() && text[0] == brace

/**
 * Descends into the child whose half-open range holds offset. An offset at a node's end stops at
 * its parent, and one at the text end returns root.
 */
private fun innermostAt(root: SyntaxNode, offset: Int): SyntaxNode =
    generateSequence(root) { node -> node.children().firstOrNull { it.startOffset <= offset && offset < it.endOffset } }.last()

/**
 * The range includes close, so an offset sitting at the `}` still lies in the block.
 */
private fun blockAt(root: SyntaxNode, offset: Int): SyntaxNode? =
    innermostAt(root, offset).ancestors().firstOrNull { node -> node.braces()?.let { (open, close) -> offset in open..close } == true }
