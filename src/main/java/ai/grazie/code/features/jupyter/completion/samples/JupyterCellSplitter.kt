/*
 * Builds code-completion samples from Jupyter notebooks. Files are selected from a directory, and
 * the injected preprocessing function turns each file into cells. Each cell in turn becomes the
 * middle of samples whose prefix is every earlier cell and whose suffix is every later one. Cut
 * points inside that cell come from the Python grammar-based splitter for the given strategy.
 * `selectCuts` then samples from each file's cuts, and all splits go to one output file. A single
 * `Random` instance, seeded when a seed is given, drives file selection, cutting and sampling, so
 * a fixed seed gives one reproducible stream of choices.
 */
package ai.grazie.code.features.jupyter.completion.samples

import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.selectCuts
import ai.grazie.code.features.common.cli.completion.splitting.selectFilesForSplitting
import ai.grazie.code.features.python.completion.splitting.PythonGrammarBasedSplitter
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.random.Random

internal class JupyterCellSplitter(private val filePreprocessing: (String) -> List<JupyterNotebookProcessing.JupyterCell>) {
    companion object {
        val language: Language = Language.jupyter
        /**
         * Number of cells per middle window, and windows advance one cell at a time.
         */
        val middleSize = 1
    }

    fun split(
        inputDirectory: Path,
        outputFile: Path,
        strategy: SplittingStrategy,
        numberOfSplits: Int,
        seed: Int?,
        fileLimit: Int,
        fastForwardNewlines: Boolean,
    ) {
        // Without a seed, results differ from run to run.
        val random = if (seed != null) Random(seed) else Random.Default

        // Because this is a sequence, `flatMap` runs `createSplits` for a file only when the
        // resulting sequence is iterated.
        selectFilesForSplitting(inputDirectory, language, fileLimit, random)
            .asSequence()
            .flatMap { file ->
                val result = runCatching {
                    createSplits(file, strategy, numberOfSplits, random, fastForwardNewlines)
                }
                // A file that throws is reported on stderr and contributes no splits, so one bad
                // notebook does not end the run.
                result.onFailure { e ->
                    System.err.println("Failed to split file $file: $e")
                }
                result.getOrDefault(emptyList())
            }
            .let { splits -> writeSplits(inputDirectory, outputFile, splits, language) }
    }

    /**
     * Creates a collection of splits from the given [file], using [strategy] and targeting
     * [numberOfSplits] ([filePreprocessing] is called on file's contents at the start.)
     */
    internal fun createSplits(
        file: Path,
        strategy: SplittingStrategy,
        numberOfSplits: Int,
        random: Random,
        fastForwardNewlines: Boolean,
    ): List<JupyterSplit> {
        val cells: List<JupyterNotebookProcessing.JupyterCell> =
            filePreprocessing(file.readText())

        // A negative split count is printed as "no limit".
        println(
            "Splitting $file using strategy: $strategy. " +
                    "Number of splits: ${if (numberOfSplits < 0) "no limit" else numberOfSplits}"
        )
        val allCuts = createCuts(
            cells,
            strategy,
            file,
            fastForwardNewlines,
            random
        )

        return selectCuts(allCuts, numberOfSplits, random)
    }

    /**
     * Every returned split holds exactly one middle cell variant.
     */
    private fun createCuts(
        cells: List<JupyterNotebookProcessing.JupyterCell>,
        strategy: SplittingStrategy,
        file: Path,
        fastForwardNewlines: Boolean,
        random: Random,
    ): MutableList<JupyterSplit> {
        val cuts = mutableListOf<JupyterSplit>()
        // One splitter instance serves every cell of the file.
        val splitter = PythonGrammarBasedSplitter()

        // With a window size of 1, there is one window per cell and `index` equals that cell's
        // position. For example, with cells c0, c1 and c2 at index 1, the prefix is [c0] and the
        // suffix is [c2].
        cells
            .windowed(middleSize, 1, false)
            .forEachIndexed { index, middleCellsRaw ->

                val prefixCells = cells.take(index).map {
                    JupyterSplitPrefixOrSuffix(
                        it.cellType,
                        it.outputs,
                        it.source
                    )
                }

                // Skipping `index + middleSize` cells leaves out the middle window itself.
                val suffixCells = cells.drop(index + middleSize).map {
                    JupyterSplitPrefixOrSuffix(
                        it.cellType,
                        it.outputs,
                        it.source
                    )
                }

                // Each cut point splits the cell source into text before `start`, the span from
                // `start` to `endExclusive`, and the rest. For example, "abcdef" cut at 2..4 gives
                // "ab", "cd" and "ef". Cells without cut points are dropped, and if none remain
                // the result is null.
                val middleCellsProcessed = middleCellsRaw.mapNotNull { cell ->
                    splitter
                        .createCuts(
                            cell.source,
                            strategy,
                            fastForwardNewlines,
                            random = random
                        )
                        .takeIf { it.isNotEmpty() }
                        ?.map { cutPoint ->
                            JupyterSplitMiddle(
                                cell.cellType,
                                cell.source.substring(0, cutPoint.start),
                                cell.source.substring(cutPoint.start, cutPoint.endExclusive),
                                cell.source.substring(cutPoint.endExclusive),
                                cell.outputs
                            )
                        }
                }.takeIf { it.isNotEmpty() }

                // Only the first cell's variants are used, which with a window size of 1 is the
                // window's single cell. Each variant yields one split that shares the same prefix
                // and suffix lists, and a null result adds nothing.
                middleCellsProcessed?.first()?.forEach { middleCell ->
                    cuts += JupyterSplit(
                        path = file,
                        type = strategy.id,
                        parts = JupyterSplit.Parts(
                            prefixCells = prefixCells,
                            middleCells = listOf(middleCell),
                            suffixCells = suffixCells
                        )
                    )
                }
            }

        return cuts
    }
}
