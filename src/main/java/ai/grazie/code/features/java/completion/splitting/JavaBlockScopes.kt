/*
 * Binds the shared block scope logic to Java syntax. One BlockScopes instance, which treats
 * methods, classes and lambda expressions as scopes, backs every helper here, and each helper only
 * forwards its arguments to it. The Random parameter that two of the helpers take is accepted and
 * then dropped, as the suppressed warnings mark.
 */
package ai.grazie.code.features.java.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.BlockScopes
import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import kotlin.random.Random

private val javaBlockScopes = BlockScopes {
    // A lambda is recognised by its type's string form rather than by a constant, so its type must
    // print exactly as `ts:lambda_expression` for it to count as a scope.
    it.type == JavaElementType.METHOD || it.type == JavaElementType.CLASS || it.type.toString() == "ts:lambda_expression"
}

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
): CutPoint? = javaBlockScopes.offsetsToCutPoint(rangeStart, endExclusive, strategy, endStrategy, root, text, fastForwardNewlines)

@Suppress("UNUSED_PARAMETER")
internal fun findEnclosingBlockEnd(offset: Int, text: String, root: SyntaxNode, random: Random, fastForwardNewlines: Boolean): Int? =
    javaBlockScopes.findEnclosingBlockEnd(offset, text, root, fastForwardNewlines)

internal fun hasSameBlockAndScope(offset: Int, otherOffset: Int, root: SyntaxNode): Boolean =
    javaBlockScopes.hasSameBlockAndScope(offset, otherOffset, root)

internal fun suffixStartsInTheChildScope(cut: CutPoint, text: String, root: SyntaxNode): Boolean =
    javaBlockScopes.suffixStartsInTheChildScope(cut, text, root)
