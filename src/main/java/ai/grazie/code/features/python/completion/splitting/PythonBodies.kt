package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.python.completion.PythonLexer
import ai.grazie.code.features.python.completion.PythonParser
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token

/**
 * These tokens carry layout only and are never real tokens.
 */
private val structuralTokens = setOf(PythonLexer.INDENT, PythonLexer.DEDENT, PythonLexer.LINE_BREAK)

/**
 * NEWLINE is not in structuralTokens, so it counts as real.
 */
private fun Token.isReal() = channel == Token.DEFAULT_CHANNEL && type !in structuralTokens && type != Token.EOF

/**
 * An ANTLR token has width stopIndex - startIndex + 1, so a synthetic token, such as start 10 and
 * stop 9, has width 0.
 */
private fun Token.isZeroWidth() = stopIndex < startIndex

/**
 * Adds the cut of ctx's body, if it has one, passed through the cut-point processing.
 */
fun cutBody(
    ctx: ParserRuleContext?,
    tokenStream: CommonTokenStream,
    cutPoints: MutableList<CutPoint>,
    strategy: SplittingStrategy,
    fastForwardNewlines: Boolean,
    cutPointProcessing: CutPointProcessing,
) {
    if (ctx == null) return
    // A missing body start, a missing body end or an empty range adds no cut.
    val (start, end) = cutBody(ctx, tokenStream, fastForwardNewlines) ?: return
    cutPoints += createCutPoint(start, end, strategy, ctx, tokenStream, cutPointProcessing, fastForwardNewlines)
}

/**
 * Offsets of ctx's body from its first statement to its last real token; null without a body.
 */
fun cutBody(ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean): Pair<Int, Int>? {
    val start = getBodyStartIndex(ctx, tokenStream) ?: return null
    val end = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return null
    // start >= end, for example a body with no real tokens, gives no cut.
    return if (start < end) start to end else null
}

/**
 * The first token of the body: the first token of ctx's suite (ctx itself or its first suite child),
 * or with skipLineBreak the first token of the suite's first statement.
 */
fun getBodyStart(ctx: ParserRuleContext, skipLineBreak: Boolean): Token? {
    val suite = ctx as? PythonParser.SuiteContext
        ?: ctx.children?.firstNotNullOfOrNull { it as? PythonParser.SuiteContext }
        ?: return null
    // Without the skip, the start is the suite's first token, which can be its line break.
    if (!skipLineBreak) return suite.start
    // When the suite has no rule child, its own first token is used.
    return suite.children?.firstNotNullOfOrNull { it as? ParserRuleContext }?.start ?: suite.start
}

fun getBodyStartIndex(ctx: ParserRuleContext, tokenStream: CommonTokenStream): Int? =
    getBodyStart(ctx, true)?.let { getStartIndex(it, tokenStream) }

/**
 * The last real token of ctx, not before the body start; with fastForwardNewlines the last newline
 * of the run of line breaks that follows it.
 */
fun getBodyEnd(ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean): Token? {
    val tokens = tokenStream.tokens
    // The search never goes below the body start, or below ctx.start when there is no suite.
    val first = (getBodyStart(ctx, true) ?: ctx.start)?.tokenIndex ?: return null
    var index = ctx.stop?.tokenIndex ?: return null
    // ctx ends before its body starts, as with an empty body, so there is no end.
    if (index < first) return null
    // Walks back over hidden, layout and EOF tokens, stopping at first even if that token is not
    // real.
    while (index > first && !tokens[index].isReal()) index--
    var end = tokens[index]
    if (fastForwardNewlines) {
        for (i in index + 1 until tokens.size) {
            val token = tokens[i]
            // Zero-width INDENT and DEDENT between newlines are passed over, each NEWLINE moves
            // the end, and the first other token stops the run.
            if (token.type == PythonLexer.NEWLINE || token.type in structuralTokens && token.isZeroWidth()) {
                if (token.type == PythonLexer.NEWLINE) end = token
            } else break
        }
    }
    return end
}

/**
 * stopIndex is inclusive, so +1 gives an exclusive end offset.
 */
fun getBodyEndIndex(ctx: ParserRuleContext, tokenStream: CommonTokenStream, fastForwardNewlines: Boolean): Int? =
    getBodyEnd(ctx, tokenStream, fastForwardNewlines)?.stopIndex?.plus(1)

/**
 * The token's start offset; for a zero-width synthetic token, the start of the next real token.
 */
fun getStartIndex(token: Token, tokenStream: CommonTokenStream): Int {
    if (!token.isZeroWidth()) return token.startIndex
    val tokens = tokenStream.tokens
    // Falls back to the token's own start when no real token follows it.
    return (token.tokenIndex + 1 until tokens.size).firstOrNull { tokens[it].isReal() }
        ?.let { tokens[it].startIndex } ?: token.startIndex
}

/**
 * NAME() is null on a malformed def, which gives false.
 */
fun isInit(ctx: PythonParser.FuncdefContext): Boolean = ctx.name().NAME()?.text == "__init__"
