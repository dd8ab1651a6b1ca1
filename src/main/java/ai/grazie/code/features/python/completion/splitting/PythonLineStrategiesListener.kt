/*
 * Collects cut points, meaning pairs of character offsets in a Python source, while an ANTLR walk
 * visits the parse tree. When the walk enters the file root, all tokens are grouped into lines,
 * and multi-line strings and comments are broken into word tokens. A start offset is then picked
 * for each line by the begin strategy, and cuts are added that end at line ends, at random later
 * line ends at indent zero, or at the end of the file content, depending on the end strategy. Each
 * function, class, for, if, try, while or with node later does the same for its own body at that
 * body's indentation. The root callback must run first, because it fills the per-line bounds, the
 * zero-indent ends and the token list that the block callbacks read.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.CutPoint
import ai.grazie.code.features.common.cli.completion.splitting.CutPointCollector
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.python.completion.PythonLexer
import ai.grazie.code.features.python.completion.PythonParser
import ai.grazie.code.features.python.completion.PythonParserBaseListener
import org.antlr.v4.runtime.CommonTokenStream
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * cutPoints and fullFileBounds only grow, accumulating over every callback of a walk, and a null
 * end strategy falls back to All.
 */
class PythonLineStrategiesListener(
  private val tokenStream: CommonTokenStream,
  private val beginStrategy: SplittingStrategy,
  endStrategy: SplittingEndStrategy? = SplittingEndStrategy.All,
  private val fastForwardNewlines: Boolean,
  private val cutPointProcessing: CutPointProcessing,
  private val random: Random,
) : PythonParserBaseListener(), CutPointCollector {

  private var endStrategy = endStrategy ?: SplittingEndStrategy.All
  private var lastNewlines = listOf<Token>()
  /**
   * Holds one entry per processed line of the whole file, in order: the chosen start offset and
   * the exclusive line end, or null for blank lines and lines without a start; it is filled once
   * by enterFile_input and indexed by line position in addCutsRandomLine.
   */
  private val fullFileBounds: MutableList<Pair<Int, Int>?> = mutableListOf()
  /**
   * Holds the exclusive line ends at indent zero whose next content line is also at indent zero;
   * these are added to the candidate ends of every random-line cut.
   */
  private var zeroIndentEndsRl: List<Int> = mutableListOf()
  override val cutPoints: MutableList<CutPoint> = mutableListOf()

  companion object {
    // At least RANDOM_LINES_INTERVAL_MIN candidate ends are needed, searched within at most
    // RANDOM_LINES_INTERVAL_MAX processed lines after the start's line.
    private const val RANDOM_LINES_INTERVAL_MIN: Int = 1
    private const val RANDOM_LINES_INTERVAL_MAX: Int = 10

    // Token types that carry no code content
    private val whitespaceTokens = setOf(
      PythonLexer.NEWLINE,
      PythonLexer.LINE_BREAK,
      PythonLexer.DEDENT,
      PythonLexer.INDENT,
      PythonLexer.WS,
      Token.EOF
    )

    // Token types skipped when determining the indentation level of a line
    private val tokensToAvoid = setOf(
      PythonLexer.ELIF,
      PythonLexer.ELSE,
      PythonLexer.EXCEPT
    )
  }

  /**
   * The file root is entered before any block rule, so the shared state built here is ready when
   * processBlockBody runs.
   */
  override fun enterFile_input(ctx: PythonParser.File_inputContext?) {
    if (ctx == null) return
    lastNewlines = getLastNewlines()

    val tokens = tokenStream.tokens
    // groupBy keeps first-seen order and uses each token's start line, so a multi-line string
    // lands on the line where it opens and is split by processLines.
    val lineNumToLine = tokens.groupBy { it.line }
    val fullFileLines: List<List<SimpleToken>> = processLines(lineNumToLine.values.toList())
    val nonWhitespaceLines = fullFileLines.filterNot { v -> v.all { it.type in whitespaceTokens } }

    // With no level, every content line passes the filter, so beginnings and ends pair one to one
    // with content lines.
    val (beginnings, ends, _) = getLevelBoundsAndInit(nonWhitespaceLines, fullFileLines, initFullFileBounds = true)

    // CurrentLine only cuts to each line's end, RandomLine and Block only work at indent zero, and
    // All does both.
    when (endStrategy) {
      SplittingEndStrategy.CurrentLine -> addCutsLineEnd(beginnings, ends, ctx)
      SplittingEndStrategy.All -> {
        processZeroIndentLines(nonWhitespaceLines, ctx)
        addCutsLineEnd(beginnings, ends, ctx)
      }
      else -> processZeroIndentLines(nonWhitespaceLines, ctx)
    }
  }

  private fun processLines(rawLines: List<List<Token>>): List<List<SimpleToken>> {
    val lines: MutableList<List<SimpleToken>> = mutableListOf()

    for (entry in rawLines) {
      if (entry.isEmpty()) continue

      // Whitespace-only lines are kept so that fullFileBounds gets a null for them and its
      // positions stay in step with the lines.
      if (entry.all { it.type in whitespaceTokens }) {
        lines.add(entry.map(::SimpleToken))
        continue
      }

      // Leading NEWLINE tokens become the prefix of the first string piece, while cleanValue drops
      // all leading whitespace to test whether the rest is one lone string.
      val newlineSymbols = entry.takeWhile { it.type == PythonLexer.NEWLINE }
      val cleanValue = entry.dropWhile { it.type in whitespaceTokens }

      // A line made of a single string token spanning several lines is split into separate lines
      if (cleanValue.size == 1) {
        val token = cleanValue.firstOrNull()
        if (token?.type == PythonLexer.STRING) {
          processStringLines(token, lines, newlineSymbols.map(::SimpleToken).toMutableList())
          continue
        }
      }

      // Comments are expanded into word and space tokens, so middle-of-line and middle-of-token
      // starts can fall inside comment text.
      if (entry.any { it.type == PythonLexer.COMMENT }) {
        val processedLines = mutableListOf<SimpleToken>()
        for (token in entry) {
          if (token.type == PythonLexer.COMMENT) {
            processedLines.addAll(
              processStringLine(token.text, token.startIndex, token.charPositionInLine).second
            )
          } else {
            processedLines.add(SimpleToken(token))
          }
        }
        lines.add(processedLines)
      } else {
        lines.add(entry.map(::SimpleToken))
      }
    }
    return lines
  }

  private fun processStringLines(
    string: Token,
    lines: MutableList<List<SimpleToken>>,
    prefix: MutableList<SimpleToken>
  ) {
    var curIndex = string.startIndex
    val text = string.text
    // Splits before each run of newlines: a, two newlines, b c becomes "a" and "two newlines then
    // b c", so every piece after the first starts with its newline run.
    val stringLines = text.split(Regex("(?<!\\n)(?=\\n)"))

    for ((index, line) in stringLines.withIndex()) {
      // Separates the leading newline run from the words; size 2 means the piece started with
      // newlines, and each one becomes its own NEWLINE token.
      val splitLine = line.split(Regex("(?<=\\n)(?!\\n)"))
      val newlineSymbols = if (index == 0) prefix else mutableListOf()
      val words = if (splitLine.size == 2) {
        // Each newline advances curIndex by one, so later word offsets still match the source;
        // every synthetic token reuses the string's column.
        for (ch in splitLine[0]) {
          newlineSymbols.add(SimpleToken("\n", curIndex, curIndex, string.charPositionInLine, PythonLexer.NEWLINE))
          curIndex++
        }
        splitLine[1]
      } else {
        splitLine[0]
      }

      val (newIndex, processedLine) = processStringLine(words, curIndex, string.charPositionInLine)
      curIndex = newIndex
      lines.add(newlineSymbols + processedLine)
    }
  }

  private fun processStringLine(line: String, lineStartIndex: Int, lineCharPositionInLine: Int): Pair<Int, List<SimpleToken>> {
    val processedLine = mutableListOf<SimpleToken>()
    var curIndex = lineStartIndex

    val lineWords = mutableListOf<String>()
    // Quotes at the ends become one-character words: three quotes, hi there, three quotes yields
    // three quote words, hi, a space, there and three quote words, all with consecutive offsets.
    val leadingQuotes = line.takeWhile { it == '"' || it == '\'' }.map { it.toString() }
    lineWords.addAll(leadingQuotes)
    lineWords.addAll(line.trim('"', '\'').split(Regex("(?<= )|(?= )")))
    // When the whole piece is quotes, the leading run already covered it, so the trailing run is
    // not added again; the trimmed middle then gives one empty word.
    if (leadingQuotes.size < line.length) {
      lineWords.addAll(line.takeLastWhile { it == '"' || it == '\'' }.reversed().map { it.toString() })
    }

    for (word in lineWords) {
      val startIndex = curIndex
      // stopIndex is inclusive, so a one-character word has equal start and stop, and an empty
      // word has a stop one below its start.
      val stopIndex = curIndex + word.length - 1
      // Blank words are typed WS, which is in whitespaceTokens, so they are trimmed like ordinary
      // whitespace later.
      val type = if (word.isNotBlank()) PythonLexer.COMMENT else PythonLexer.WS
      curIndex += word.length
      processedLine.add(SimpleToken(word, startIndex, stopIndex, lineCharPositionInLine, type))
    }

    return Pair(curIndex, processedLine)
  }

  private fun processZeroIndentLines(lines: List<List<SimpleToken>>, ctx: ParserRuleContext) {
    if (endStrategy == SplittingEndStrategy.CurrentLine) return

    // Level 0 keeps only lines starting at column zero, and the flag stores their random-line ends
    // in zeroIndentEndsRl before addCutsRandomLine reads it below.
    val (zeroIndentBeginnings, _, zeroIndentEndsRL) = getLevelBoundsAndInit(lines, level = 0, initZeroIndentEndsRL = true)
    val indexOfLast: Int? = if (!fastForwardNewlines) {
      // Without fast-forwarding, trailing NEWLINE tokens are dropped so the block end stops at the
      // last real content.
      lastNewlines.dropLastWhile { it.type == PythonLexer.NEWLINE }
        .map { SimpleToken(it) }
        .lastOrNull()
        ?.stopIndex?.plus(1)
    } else {
      // With fast-forwarding, the block end is just past the stream's final token, beyond any
      // trailing newlines.
      tokenStream.tokens.lastOrNull()?.stopIndex?.plus(1)
    }

    when (endStrategy) {
      SplittingEndStrategy.All -> {
        addCutsRandomLine(zeroIndentBeginnings, zeroIndentEndsRL, ctx, 1)
        indexOfLast?.let { addCutsBlockEnd(zeroIndentBeginnings, it, ctx) }
      }
      SplittingEndStrategy.RandomLine -> addCutsRandomLine(zeroIndentBeginnings, zeroIndentEndsRL, ctx, 1)
      SplittingEndStrategy.Block -> indexOfLast?.let { addCutsBlockEnd(zeroIndentBeginnings, it, ctx) }
      else -> {}
    }
  }

  private fun addCutsRandomLine(
    beginnings: List<Int>,
    currentBlockEnds: List<Int>,
    ctx: ParserRuleContext,
    firstLine: Int? = null
  ) {
    val parentEnds = findParentsEndsRandomLine(ctx)
    val allEnds = (currentBlockEnds + parentEnds + zeroIndentEndsRl).toSet()
    // The first firstLine minus one entries of fullFileBounds are dropped so the search starts at
    // the block's line; with no line known, nothing is dropped.
    val linesBefore = (firstLine ?: getBodyStart(ctx, true)?.line)?.minus(1) ?: 0
    val possibleFileBounds = fullFileBounds.drop(linesBefore)

    beginnings.forEach { startIndex ->
      val beginning = (possibleFileBounds.indexOfFirst { it != null && it.second > startIndex }) + 1
      val end = (beginning + RANDOM_LINES_INTERVAL_MAX).coerceAtMost(possibleFileBounds.size - 1)
      val interval = possibleFileBounds.slice(beginning until end)
      val intervalEnds = interval.mapNotNull { it?.second }.toSet()
      // Only ends that are both random-line candidates and ends of lines in the window survive.
      val possibleEnds = allEnds.intersect(intervalEnds).toList()

      if (possibleEnds.size >= RANDOM_LINES_INTERVAL_MIN) {
        val index = random.nextInt(possibleEnds.indices)
        cutPoints.add(
          createCutPoint(
            startIndex, possibleEnds[index], beginStrategy, ctx, tokenStream,
            cutPointProcessing, fastForwardNewlines, SplittingEndStrategy.RandomLine
          )
        )
      }
    }
  }

  /**
   * Starts at or past the end offset are skipped, so no cut is empty or reversed.
   */
  private fun addCutsBlockEnd(beginnings: List<Int>, endIndex: Int, ctx: ParserRuleContext) {
    beginnings.forEach {
      if (it < endIndex) {
        cutPoints.add(
          createCutPoint(
            it, endIndex, beginStrategy, ctx, tokenStream,
            cutPointProcessing, fastForwardNewlines, SplittingEndStrategy.Block
          )
        )
      }
    }
  }

  private fun addCutsLineEnd(beginnings: List<Int>, ends: List<Int>, ctx: ParserRuleContext) {
    // zip pairs each start with the end that getLevelBoundsAndInit appended for the same line.
    beginnings.zip(ends).forEach { (begin, end) ->
      if (begin < end) {
        cutPoints.add(
          createCutPoint(
            begin, end, beginStrategy, ctx, tokenStream,
            cutPointProcessing, fastForwardNewlines, SplittingEndStrategy.CurrentLine
          )
        )
      }
    }
  }

  private fun getBeginningOfLine(line: List<SimpleToken>): Int? =
    line.firstOrNull()?.startIndex

  private fun getRandomMiddleOfLine(line: List<SimpleToken>): Int? =
    if (line.size > 2) {
      // The upper bound is exclusive, so the first and last tokens are never picked; with five
      // tokens the start is token 1, 2 or 3, and a single-token line gives no start.
      line[random.nextInt(1, line.size - 1)].startIndex
    } else if (line.size == 2) {
      line[1].startIndex
    } else {
      null
    }

  private fun getRandomMiddleOfProgrammingToken(line: List<SimpleToken>): Int? {
    // Only tokens of two or more characters qualify, since the offset falls after the token's
    // first character; a token spanning offsets 10 to 15 gives a start from 11 to 15.
    val targetTokens = line.filter { it.startIndex < it.stopIndex }
    if (targetTokens.isEmpty()) return null

    val numOfToken = random.nextInt(targetTokens.indices)
    val targetToken = targetTokens[numOfToken]
    val tokenStartIndex = targetToken.startIndex
    val tokenLength = targetToken.stopIndex - tokenStartIndex
    val indices = (1 until tokenLength + 1).toList()

    if (indices.isEmpty()) return null
    val posInToken = indices[random.nextInt(indices.indices)]

    return tokenStartIndex + posInToken
  }

  private fun getEndOfLine(line: List<SimpleToken>, nextLine: List<SimpleToken>?): Int? {
    if (nextLine != null) {
      // With a next line, the end stretches over the newline tokens that line begins with, up to
      // the last of them.
      val token = nextLine.takeWhile { it.type == PythonLexer.NEWLINE }.lastOrNull()?.stopIndex
      if (token != null) return token
    }
    return line.lastOrNull()?.stopIndex
  }

  /**
   * blockLines holds the body's processed non-blank lines, level is the column of its first token,
   * bodyEndIndex is the offset for block-end cuts, and bodyStartToken's line begins the
   * random-line window.
   */
  data class BlockInfo(
    val blockLines: List<List<SimpleToken>>,
    val level: Int,
    val bodyEndIndex: Int,
    val bodyStartToken: Token
  )

  /**
   * Each compound-statement rule runs processBlockBody on entry; nested blocks are entered later
   * in the same walk and handled on their own.
   */
  override fun enterFuncdef(ctx: PythonParser.FuncdefContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterClassdef(ctx: PythonParser.ClassdefContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterFor_stmt(ctx: PythonParser.For_stmtContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterIf_stmt(ctx: PythonParser.If_stmtContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterTry_stmt(ctx: PythonParser.Try_stmtContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterWhile_stmt(ctx: PythonParser.While_stmtContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  override fun enterWith_stmt(ctx: PythonParser.With_stmtContext?) {
    if (ctx == null) return
    processBlockBody(ctx)
  }

  /**
   * Copies only the token fields the splitting needs, which also lets the string and comment
   * processing create tokens the lexer never produced.
   */
  data class SimpleToken(
    val text: String,
    val startIndex: Int,
    val stopIndex: Int,
    val charPositionInLine: Int,
    val type: Int
  ) {
    constructor(token: Token) : this(
      token.text,
      token.startIndex,
      token.stopIndex,
      token.charPositionInLine,
      token.type
    )
  }

  /**
   * Walks allLines when given, else nonEmptyLines, and returns start offsets, matching exclusive
   * line ends and random-line ends; the flags decide whether fullFileBounds and zeroIndentEndsRl
   * are filled on the way.
   */
  private fun getLevelBoundsAndInit(
    nonEmptyLines: List<List<SimpleToken>>,
    allLines: List<List<SimpleToken>>? = null,
    level: Int? = null,
    initZeroIndentEndsRL: Boolean = false,
    initFullFileBounds: Boolean = false
  ): Triple<List<Int>, List<Int>, List<Int>> {
    val beginnings = mutableListOf<Int>()
    val ends = mutableListOf<Int>()
    val endsRL = mutableListOf<Int>()

    val linesToIterate = allLines ?: nonEmptyLines
    var nonEmptyLinesIndex = 0

    for (line in linesToIterate) {
      // Trailing whitespace is also removed before a start is picked, so a start never lands on a
      // line's closing NEWLINE.
      val cleanBeginningLine = line.dropWhile { it.type in whitespaceTokens }
      val cleanAllLine = cleanBeginningLine.dropLastWhile { it.type in whitespaceTokens }

      if (cleanAllLine.isEmpty()) {
        if (initFullFileBounds) fullFileBounds.add(null)
        continue
      }

      // nonEmptyLinesIndex keeps pace with the content lines, so the next content line is found
      // directly; the last one falls back to the file's trailing NEWLINE tokens.
      val nextLine = if (nonEmptyLinesIndex != nonEmptyLines.size - 1) {
        nonEmptyLinesIndex++
        nonEmptyLines[nonEmptyLinesIndex]
      } else {
        lastNewlines.takeLastWhile { it.type == PythonLexer.NEWLINE }.map(::SimpleToken)
      }

      // Without fast-forwarding, the end is the last token after leading whitespace is dropped,
      // including any trailing NEWLINE.
      val endOfLine = getEndOfLine(cleanBeginningLine, if (fastForwardNewlines) nextLine else null)
      if (endOfLine != null) {
        val possibleEnd = endOfLine + 1
        if (cleanBeginningLine.isNotEmpty() && levelFilter(cleanBeginningLine, level)) {
          val begin = when (beginStrategy) {
            SplittingStrategy.LineBeginning -> getBeginningOfLine(cleanAllLine)
            SplittingStrategy.MiddleOfLine -> getRandomMiddleOfLine(cleanAllLine)
            SplittingStrategy.MiddleOfToken -> getRandomMiddleOfProgrammingToken(cleanAllLine)
            else -> null
          }
          if (begin != null) {
            beginnings.add(begin)
            ends.add(possibleEnd)
            if (initFullFileBounds) {
              fullFileBounds.add(Pair(begin, possibleEnd))
            }
          } else if (initFullFileBounds) {
            fullFileBounds.add(null)
          }
        }

        // A line end becomes a random-line candidate only when the next content line passes the
        // same level test; with no level, every line end counts.
        if (endStrategy == SplittingEndStrategy.RandomLine || endStrategy == SplittingEndStrategy.All) {
          var cleanNextLine = nextLine.dropWhile { it.type in whitespaceTokens }
          if (levelFilter(cleanNextLine, level)) {
            endsRL.add(possibleEnd)
          }
        }
      }
    }

    if (initZeroIndentEndsRL) {
      zeroIndentEndsRl = endsRL
    }

    return Triple(beginnings, ends, endsRL)
  }

  private fun levelFilter(clearTokens: List<SimpleToken>, level: Int?): Boolean {
    if (level == null) return true
    // At level 4, x = 1 at column 4 passes by its first token, and else: at column 0 passes the
    // second test; at level 0, else: fails, because the colon, its first other token, sits at
    // column 4.
    return clearTokens.firstOrNull { it.type !in tokensToAvoid }?.charPositionInLine == level ||
      (clearTokens.firstOrNull { it.type in tokensToAvoid }?.charPositionInLine ?: Int.MAX_VALUE) < level
  }

  private fun processBlockBody(ctx: ParserRuleContext) {
    if (endStrategy == SplittingEndStrategy.CurrentLine) return

    val blockInfo = getBlockInfo(ctx) ?: return
    val (beginnings, _, endsRL) = getLevelBoundsAndInit(blockInfo.blockLines, level = blockInfo.level)

    when (endStrategy) {
      SplittingEndStrategy.All -> {
        addCutsBlockEnd(beginnings, blockInfo.bodyEndIndex, ctx)
        addCutsRandomLine(beginnings, endsRL, ctx, blockInfo.bodyStartToken.line)
      }
      SplittingEndStrategy.RandomLine -> addCutsRandomLine(beginnings, endsRL, ctx, blockInfo.bodyStartToken.line)
      SplittingEndStrategy.Block -> addCutsBlockEnd(beginnings, blockInfo.bodyEndIndex, ctx)
      else -> {}
    }
  }

  private fun findParentsEndsRandomLine(ctx: ParserRuleContext): List<Int> {
    val initialParent = (ctx.parent as? ParserRuleContext) ?: ctx

    // Walks up from the parent and stops before the file root, gathering random-line ends of each
    // ancestor with a body at its own level; recomputing bounds here also draws from random under
    // the middle-of-line and middle-of-token strategies.
    return generateSequence(initialParent) { it.parent as? ParserRuleContext }
      .takeWhile { it !is PythonParser.File_inputContext }
      .mapNotNull { getBlockInfo(it)?.let { b -> getLevelBoundsAndInit(b.blockLines, level = b.level).third } }
      .flatten()
      .toList()
  }

  private fun getBlockInfo(ctx: ParserRuleContext): BlockInfo? {
    val bodyStartToken = getBodyStart(ctx, true) ?: return null
    val bodyStart = bodyStartToken.tokenIndex
    val bodyEndToken = getBodyEnd(ctx, tokenStream, fastForwardNewlines) ?: return null
    val bodyEnd = bodyEndToken.tokenIndex
    // If any body bound is missing, the block gets no cuts.
    val bodyEndIndex = getBodyEndIndex(ctx, tokenStream, fastForwardNewlines) ?: return null

    val bodyTokens = tokenStream.getTokens(bodyStart, bodyEnd)
    // The body's level is the column of its first token, which levelFilter compares with each
    // line.
    val level = bodyTokens.firstOrNull()?.charPositionInLine ?: return null

    val blockLines = processLines(bodyTokens.groupBy { it.line }.values.toList())
      .filterNot { v -> v.all { it.type in whitespaceTokens } }

    return BlockInfo(blockLines, level, bodyEndIndex, bodyStartToken)
  }

  // All tokens except the trailing ones that start at the same position as the last token
  private fun getLastNewlines(): List<Token> =
    with(tokenStream.tokens) {
      // The list's tail therefore holds the NEWLINE tokens before that final position, which
      // takeLastWhile picks up elsewhere.
      val lastIndex = lastOrNull()?.startIndex
      dropLastWhile { it.startIndex == lastIndex }
    }
}
