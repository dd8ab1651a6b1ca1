package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.random.Random

/**
 * Fails with a NullPointerException when no text is available for the path.
 */
private suspend fun textOfSplitFile(path: Path): String = Documents.textByPath(JVMDocumentProvider, path.toFile())!!

/**
 * Cuts the file and turns the selected cuts into splits: cuts with a blank middle (but for the empty
 * Immediate cuts) or a middle holding a private-data marker are dropped; a kept cut may then get an
 * empty or a hanging middle.
 */
fun TextSplitter.splitFileText(path: Path, configuration: SplittingConfiguration.File): List<Split> {
    val text = runBlocking { textOfSplitFile(path) }
    val cuts = createAllCuts(text, configuration).filter { cut ->
        val middle = text.substring(cut.start, cut.endExclusive)
        val immediate = cut[SPLITTING_END_STRATEGY_KEY] == SplittingEndStrategy.Immediate
        (middle.isNotBlank() || immediate) && configuration.privateDataMarkers.none { it in middle }
    }
    val selected = if (allCutPoints()) sortCuts(cuts.distinct()) else cuts.selectCutsAndSort(configuration)
    val random = configuration.random
    return selected.map { cut ->
        when {
            random.nextDouble() < configuration.emptyMiddleProbability -> cut.copy(endExclusive = cut.start)
            random.nextDouble() < configuration.hangingMiddleProbability && cut.endExclusive > cut.start -> cut.withHangingMiddle(text, random)
            else -> cut
        }.toSplit(path, text)
    }
}

/**
 * Ends the middle at a random offset inside its last non-blank line, after that line's first
 * non-blank character and not inside a surrogate pair; the rest of the line goes to the suffix.
 */
private fun CutPoint.withHangingMiddle(text: String, random: Random): CutPoint {
    val last = (endExclusive - 1 downTo start).first { !text[it].isWhitespace() }
    val lineStart = maxOf(start, text.lastIndexOf('\n', last) + 1)
    val firstNonBlank = (lineStart..last).first { !text[it].isWhitespace() }
    val ends = (firstNonBlank + 1..last).filterNot { text[it].isLowSurrogate() }
    return if (ends.isEmpty()) this else copy(endExclusive = ends.random(random))
}
