/*
 * Defines the clikt commands of the code engine command line. There are empty group commands for
 * the root and for each language. Each language has commands that split sources into samples,
 * process splits, collect contexts and build a package index. Other commands list the strategies
 * and print the version. Option values come from delegated properties once clikt has parsed the
 * arguments, and each run passes them on to the splitting and context functions. Strategy options
 * accept only IDs or names from the per-language maps, so a language with no strategies gets
 * commands that reject every strategy.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.features.common.cli.completion.splitting.SplittingConfiguration
import ai.grazie.code.features.common.cli.completion.splitting.SplittingEndStrategy
import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.cutPoints
import ai.grazie.code.features.common.cli.completion.splitting.randomLineEndings
import ai.grazie.code.features.common.cli.completion.splitting.selectFilesForSplitting
import ai.grazie.code.features.common.cli.completion.splitting.splitFileText
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.java.completion.splitting.JavaSplitter
import ai.grazie.code.features.jupyter.completion.samples.JupyterCellSplitter
import ai.grazie.code.features.jupyter.completion.samples.JupyterNotebookProcessing
import ai.grazie.code.features.kotlin.completion.splitting.KotlinSplitter
import ai.grazie.code.features.python.completion.splitting.CutPointProcessing
import ai.grazie.code.features.python.completion.splitting.ExpandingByIncludingSimilarFollowingBlocksProcessor
import ai.grazie.code.features.python.completion.splitting.PythonGrammarBasedSplitter
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.RawOption
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.enum
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import com.github.ajalt.clikt.parameters.types.restrictTo

/**
 * Splitting strategies per language; internal ones are listed but not offered on the command line.
 */
fun getSplittingStrategies(): Map<Language, List<SplittingStrategy>> {
    // These four line-based strategies are shared by every language in the map.
    val lineStrategies = listOf(
        SplittingStrategy.BlockBeginning,
        SplittingStrategy.LineBeginning,
        SplittingStrategy.MiddleOfLine,
        SplittingStrategy.MiddleOfToken
    )
    // Python adds its grammar-based strategies, and Jupyter reuses the same Python list.
    val python = lineStrategies + PythonGrammarBasedSplitter.Strategy.entries
    return mapOf(
        Language.python to python,
        Language.jupyter to python,
        Language.kotlin to lineStrategies,
        Language.java to lineStrategies
    )
}

/**
 * A language missing from splittingStrategies gives an empty list; strategies marked internal are
 * hidden here and in the listing command.
 */
private fun exposedSplittingStrategies(language: Language) =
    splittingStrategies[language].orEmpty().filterNot { it.internal }

/**
 * Like clikt's `choice`, which refuses an empty map: every language gets the command objects, even those Main
 * does not register.
 */
private fun <T : Any> RawOption.oneOf(choices: Map<String, T>) = convert("<id>") {
    // An unknown value fails the option and names the accepted keys; for example, "x" against keys
    // a and b gives "invalid choice: x. (choose from a, b)".
    choices[it] ?: fail("invalid choice: $it. (choose from ${choices.keys.joinToString()})")
}

/**
 * The root group does nothing itself; clikt runs the chosen subcommand after it.
 */
class CodeEngine : CliktCommand(help = "Splits sources into completion samples and collects their contexts") {
    override fun run() = Unit
}

/**
 * Groups the commands of one language under the language's name.
 */
class LanguageCommand(language: Language) : CliktCommand(name = language.name, help = "Commands for ${language.name}") {
    override fun run() = Unit
}

/**
 * Options are built per language, so the strategy choices differ between the language commands.
 */
class SplitCommand(private val language: Language) :
    CliktCommand(help = "Cuts the files of a directory into prefix/middle/suffix splits (JSON Lines)") {
    private val input by option("--input", help = "Directory with the sources")
        .path(mustExist = true, canBeFile = false).required()
    private val output by option("--output", help = "Splits file to write").path(canBeDir = false).required()
    /**
     * Each repeated --strategy is looked up by ID among this language's exposed strategies, and at
     * least one is required.
     */
    private val strategies by option("--strategy", help = "Splitting strategy (repeatable; see splitting-strategies)")
        .oneOf(exposedSplittingStrategies(language).associateBy { it.id }).multiple(required = true)
    private val splitsPerFile by option("--splits-per-file", help = "Splits per file; negative for no limit")
        .int().default(SplittingConfiguration.DEFAULT_SPLITS_PER_FILE)
    private val fileLimit by option("--file-limit", help = "At most this many files")
        .int().default(SplittingConfiguration.DEFAULT_FILE_LIMIT)
    private val seed by option("--seed", help = "Random seed; unseeded without it").int()
    private val fastForwardNewlines by option("--fast-forward-newlines", help = "Extend middles over following line breaks")
        .flag()
    private val emptyMiddleProbability by option("--empty-middle-probability", help = "Chance that a middle becomes empty")
        .double().restrictTo(0.0..1.0).default(SplittingConfiguration.DEFAULT_EMPTY_MIDDLE_PROBABILITY)
    private val hangingMiddleProbability by option("--hanging-middle-probability", help = "Chance of a middle ending mid-line")
        .double().restrictTo(0.0..1.0).default(SplittingConfiguration.DEFAULT_HANGING_MIDDLE_PROBABILITY)
    private val endStrategy by option("--end-strategy", help = "Where middles end").enum<SplittingEndStrategy>()
        .default(SplittingEndStrategy.All)
    private val privateDataMarkers by option("--private-data-marker", help = "Middles holding it are dropped (repeatable)")
        .multiple(default = SplittingConfiguration.PRIVATE_DATA_MARKERS.toList())
    private val allCutPoints by option("--all-cut-points", help = "Keep every cut instead of selecting").flag()
    private val allRandomLineEndings by option("--all-random-line-endings", help = "Every following line end becomes a cut")
        .flag()
    /**
     * Kept as a plain option rather than a delegate so it can be registered on a condition; run
     * reads it through value.
     */
    private val includeSimilarFollowingBlocks = option(
        "--include-similar-following-blocks", help = "Frequency of middles expanded over similar following blocks"
    ).double().restrictTo(0.0..1.0)

    init {
        // Only Python registers the option, so for other languages clikt rejects
        // --include-similar-following-blocks as unknown.
        if (language == Language.python) registerOption(includeSimilarFollowingBlocks)
    }

    @Suppress("DEPRECATION")
    override fun run() {
        // Both flags are handed over before any file is split.
        cutPoints(allCutPoints)
        randomLineEndings(allRandomLineEndings)
        // Jupyter uses its own cell splitter and takes only the input, output, the single
        // strategy, splits per file, seed, file limit and fast-forward. The probabilities, end
        // strategy, private data markers and the configuration object are not used on this path.
        if (language == Language.jupyter) {
            val strategy = strategies.singleOrNull() ?: throw UsageError("Jupyter splitting takes exactly one --strategy")
            JupyterCellSplitter(JupyterNotebookProcessing::codeCells)
                .split(input, output, strategy, splitsPerFile, seed, fileLimit, fastForwardNewlines)
            return
        }
        // Every other language packs all its options into one configuration that covers only this
        // language.
        val configuration = SplittingConfiguration(
            LanguageSet.of(language), input, output, strategies, splitsPerFile, fileLimit, seed, fastForwardNewlines,
            emptyMiddleProbability, hangingMiddleProbability, endStrategy, privateDataMarkers.toSet()
        )
        val splitter = when (language) {
            // CutPointProcessing gets the same seed. Without --include-similar-following-blocks no
            // processor is added; with a frequency such as 0.3, the expanding processor is added
            // with that frequency.
            Language.python -> PythonGrammarBasedSplitter(CutPointProcessing(seed).apply {
                val frequency = includeSimilarFollowingBlocks.value
                if (frequency != null) addProcessor(ExpandingByIncludingSimilarFollowingBlocksProcessor, frequency)
            })
            Language.kotlin -> KotlinSplitter()
            Language.java -> JavaSplitter()
            else -> throw UsageError("Splitting is not supported for ${language.name}")
        }
        // A file that fails to split is reported on standard error and adds no splits, so the
        // other files are still written. writeSplits is called once on the combined splits.
        selectFilesForSplitting(configuration).flatMap { path ->
            runCatching { splitter.splitFileText(path, configuration.fileConfiguration) }
                .onFailure { System.err.println("Failed to split file $path: $it") }
                .getOrDefault(emptyList())
        }.writeSplits(configuration)
    }
}

class SplitProcessingCommand(private val language: Language) :
    CliktCommand(help = "Processes the split files of a directory into the same tree under the output directory") {
    /**
     * Uses the strategy keys of splitProcessingStrategies for this language, indexed by ID; a
     * language without entries accepts no --strategy.
     */
    private val strategies = splitProcessingStrategies[language].orEmpty().keys.associateBy { it.id }
    private val input by option("--input", help = "Directory with split files")
        .path(mustExist = true, canBeFile = false).required()
    private val output by option("--output", help = "Output directory").path(canBeFile = false).required()
    private val strategy by option("--strategy", help = "One of ${strategies.keys.joinToString()}").oneOf(strategies).required()
    /**
     * The default of 1.0 processes every split, and every run without --seed uses seed 0.
     */
    private val fraction by option("--fraction", help = "Share of splits to process")
        .double().restrictTo(0.0..1.0).default(1.0)
    private val seed by option("--seed", help = "Random seed").int().default(0)

    override fun run() = processSplits(language, input, output, strategy, fraction, seed)
}

class ContextCommand(private val language: Language) :
    CliktCommand(help = "Collects the contexts of each split (JSON Lines, one line per split)") {
    private val input by option("--input", help = "Project root the split paths resolve against")
        .path(mustExist = true, canBeFile = false).required()
    private val output by option("--output", help = "Contexts file to write").path(canBeDir = false).required()
    /**
     * Maps each name to itself, so strategy holds the chosen strategy name as a string.
     */
    private val strategy by option("--strategy", help = "Strategy name (see context-collection-strategies)")
        .oneOf(contextCollectionStrategies[language].orEmpty().associate { it.name to it.name }).required()
    private val splits by option("--splits", help = "Splits file").path(mustExist = true, canBeDir = false).required()
    private val sortContext by option("--sort-context", help = "Sort contexts by score, best first").flag()
    /**
     * By default there is no limit on total length and at most 10 contexts per split.
     */
    private val contentLengthLimit by option("--content-length-limit", help = "Total context length; negative: no limit")
        .int().default(-1)
    private val filesNumberLimit by option("--files-number-limit", help = "Contexts per split; negative for no limit")
        .int().default(10)
    private val editorActivityMockDataDir by option(
        "--editor-activity-mock-data-dir", help = "Directory holding recent_files.txt (recent files, one a line)"
    ).path(mustExist = true, canBeFile = false)
    private val prebuiltIndex by option("--prebuilt-index", help = "Package index from build-index")
        .path(mustExist = true, canBeDir = false)

    /**
     * No configurations are read from the command line; an empty map is always passed.
     */
    override fun run() = collectContexts(
        language, input, output, strategy, splits, sortContext, contentLengthLimit, filesNumberLimit,
        editorActivityMockDataDir, prebuiltIndex, configurations = emptyMap<String, Any>()
    )
}

class BuildIndexCommand(private val language: Language) :
    CliktCommand(help = "Writes the package index of a project (JSON)") {
    private val input by option("--input", help = "Project root").path(mustExist = true, canBeFile = false).required()
    private val output by option("--output", help = "Index file to write").path(canBeDir = false).required()

    override fun run() = buildIndex(language, input, output)
}

class ContextCollectionStrategiesCommand :
    CliktCommand(help = "Lists the context collection strategies of each language") {
    /**
     * Prints each language name, followed by its strategies indented by two spaces as "name:
     * description".
     */
    override fun run() = contextCollectionStrategies.forEach { (language, strategies) ->
        echo(language.name)
        strategies.forEach { echo("  ${it.name}: ${it.description}") }
    }
}

class SplittingStrategiesCommand : CliktCommand(help = "Lists the splitting strategies of each language") {
    /**
     * Goes through the languages of splittingStrategies; a language whose strategies are all
     * internal still prints its name, with nothing under it.
     */
    override fun run() = splittingStrategies.keys.forEach { language ->
        echo(language.name)
        exposedSplittingStrategies(language).forEach { echo("  ${it.id}: ${it.description}") }
    }
}

class VersionCommand : CliktCommand(help = "Prints the code engine version") {
    /**
     * Prints an empty line when the version resource is missing, since CODE_ENGINE_VERSION is then
     * empty.
     */
    override fun run() = echo(CODE_ENGINE_VERSION)
}
