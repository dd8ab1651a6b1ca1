/*
 * Kotlin entry points to the shared block-scope logic. Each function forwards to one BlockScopes
 * instance, which treats functions, secondary constructors, classes and object declarations as
 * scope owners. The random argument that some of the signatures take is never passed on.
 */
package ai.grazie.code.features.kotlin.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.BlockScopes
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.org.jetbrains.kotlin.KtNodeTypes
import kotlin.random.Random

/**
 * These are the only node types that the predicate below accepts as scope owners; a node of any
 * other type is not one.
 */
private val scopeOwnerTypes = setOf(KtNodeTypes.FUN, KtNodeTypes.SECONDARY_CONSTRUCTOR, KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION)

// Kotlin lambdas always have braces, so being a block already sets them apart; no lambda type is needed here.
private val kotlinBlockScopes = BlockScopes { it.type in scopeOwnerTypes }

/**
 * The random argument is dropped before forwarding, which is why the unused-parameter warning is
 * suppressed.
 */
@Suppress("UNUSED_PARAMETER")
internal fun offsetsToCutPoint(
    rangeStart: Int,
    endExclusive: Int,
    strategy: SplittingStrategy,
    endStrategy: SplittingEndStrategy,
    root: SyntaxNode,
    text: String,
    random: Random? = null,
    fastForwardNewlines: Boolean,
): CutPoint? = kotlinBlockScopes.offsetsToCutPoint(rangeStart, endExclusive, strategy, endStrategy, root, text, fastForwardNewlines)

/**
 * As above, random is not forwarded: only the offset, text, tree and fastForwardNewlines reach
 * BlockScopes.
 */
@Suppress("UNUSED_PARAMETER")
internal fun findEnclosingBlockEnd(offset: Int, text: String, root: SyntaxNode, random: Random, fastForwardNewlines: Boolean): Int? =
    kotlinBlockScopes.findEnclosingBlockEnd(offset, text, root, fastForwardNewlines)

/**
 * Both offsets are judged against the same tree, so they must be offsets into the text that root
 * was parsed from.
 */
internal fun hasSameBlockAndScope(offset: Int, otherOffset: Int, root: SyntaxNode): Boolean =
    kotlinBlockScopes.hasSameBlockAndScope(offset, otherOffset, root)

internal fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean =
    kotlinBlockScopes.suffixStartsInTheChildScope(cut, text, root)
