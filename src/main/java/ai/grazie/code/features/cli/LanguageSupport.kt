/*
 * Builds per-language strategy tables and runs the command-line actions for context collection,
 * index building and split processing. getContextCollectionStrategies gives each registered
 * language its common strategies followed by its language-specific ones. Both collectContexts
 * overloads look up one strategy by language and exact name in that table and hand it to
 * ContextCollector: one writes to a file, the other returns a Sequence. processSplits looks up a
 * processor in getSplitProcessingStrategies and writes each processed split file under the output
 * directory. Every call rebuilds its tables from scratch.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.features.common.cli.completion.context.ContextCollector
import ai.grazie.code.features.common.cli.completion.context.commonContextCollectionStrategies
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.common.cli.completion.splitting.processing.processSplits as processSplitsWith
import ai.grazie.code.features.common.cli.completion.splitting.processing.selectSplitFiles
import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.cli.completion.splitting.writeSplits
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.hcl.completion.context.hclContextCollectionStrategies
import ai.grazie.code.features.java.completion.JavaPackageIndexBuilder
import ai.grazie.code.features.java.completion.context.javaContextCollectionStrategies
import ai.grazie.code.features.java.completion.context.javaDirsToIgnore
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.kotlinContextCollectionStrategies
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.kotlin.completion.splitting.kotlinSplitProcessingStrategies
import ai.grazie.code.features.python.completion.context.pythonContextCollectionStrategies
import ai.grazie.code.features.python.completion.splitting.pythonSplitProcessingStrategies
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The result has a key for every registered language, so a language missing from both maps below
 * still gets the common strategy list.
 */
fun getContextCollectionStrategies(
    root: File,
    editorActivityMockDataDir: File? = null,
    prebuiltIndex: File?,
    configurations: Map<String, *>
): Map<Language, List<LegacyContextCollectionStrategy<File>>> {
    // Only Java, Kotlin and Kotlin script have ignore lists; every other language passes null to
    // commonContextCollectionStrategies.
    val commonDirsToIgnore = mapOf(
        Language.java to javaDirsToIgnore,
        Language.kotlin to kotlinDirsToIgnore,
        Language.kotlinScript to kotlinDirsToIgnore
    )

    // Jupyter reuses the Python strategies and Kotlin script the Kotlin ones; only the Java and
    // Kotlin factories receive prebuiltIndex.
    val languageSpecificStrategies = mapOf(
        Language.HCL to hclContextCollectionStrategies(root),
        Language.java to javaContextCollectionStrategies(root, prebuiltIndex),
        Language.jupyter to pythonContextCollectionStrategies(root),
        Language.kotlin to kotlinContextCollectionStrategies(root, prebuiltIndex),
        Language.kotlinScript to kotlinContextCollectionStrategies(root, prebuiltIndex),
        Language.python to pythonContextCollectionStrategies(root)
    )

    // Overrides which languages the common strategies query: C and C++ both query the Jet CPP set,
    // and unknown queries LanguageSet.Any. Java, Python and HCL are absent, so they fall back to
    // LanguageSet.of(language).
    val languageSets: Map<Language, LanguageSet> = mapOf(
        Language.c to LanguageSet.Completion.Jet.CPP,
        Language.CPP to LanguageSet.Completion.Jet.CPP,
        Language.CSS to LanguageSet.Completion.Jet.CSS,
        Language.HTML to LanguageSet.Completion.Jet.HTML,
        Language.javaScript to LanguageSet.Completion.Jet.javaScript,
        Language.jupyter to LanguageSet.Completion.Jet.python,
        Language.kotlin to LanguageSet.Completion.Jet.kotlin,
        Language.kotlinScript to LanguageSet.Completion.Jet.kotlin,
        Language.typeScript to LanguageSet.Completion.Jet.typeScript,
        Language.unknown to LanguageSet.Any
    )

    // For example, Language.python has no languageSets entry, so it gets LanguageSet.of(python)
    // and a null ignore list; its list is the common strategies plus
    // pythonContextCollectionStrategies(root).
    return Language.registeredLanguages().associateWith { language ->
        val queriedLanguages = languageSets[language] ?: LanguageSet.of(language)

        commonContextCollectionStrategies(
            queriedLanguages,
            commonDirsToIgnore[language],
            root,
            editorActivityMockDataDir,
            configurations = configurations
        ) + (languageSpecificStrategies[language] ?: emptyList())
    }
}

/**
 * Only Kotlin and Python have split processors, so a lookup for any other language yields null.
 */
fun getSplitProcessingStrategies(): Map<Language, Map<SplitProcessingStrategy, SplitProcessor>> {
    return mapOf(
        Language.kotlin to kotlinSplitProcessingStrategies(),
        Language.python to pythonSplitProcessingStrategies()
    )
}

/**
 * The root is made absolute and normalized before the strategies get it. An unknown language or
 * strategy name throws IllegalArgumentException. If two strategies share a name, the first in list
 * order is used.
 */
fun collectContexts(
    language: Language,
    inputDirectory: Path,
    outputFile: Path,
    strategyName: String,
    splitsFile: Path,
    sortContext: Boolean,
    contentLengthLimit: Int,
    filesNumberLimit: Int,
    editorActivityMockDataDir: Path?,
    prebuiltIndex: Path?,
    configurations: Map<String, *>
) {
    val strategies = getContextCollectionStrategies(
        inputDirectory.toAbsolutePath().normalize().toFile(),
        editorActivityMockDataDir?.toFile(),
        prebuiltIndex?.toFile(),
        configurations = configurations
    )
    val languageStrategies = strategies[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    val contextCollectionStrategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")
    ContextCollector(language, contextCollectionStrategy)
        .collectContexts(
            inputDirectory,
            splitsFile,
            outputFile,
            sortContext,
            contentLengthLimit,
            filesNumberLimit
        )
}

/**
 * Uses the same lookup and exceptions as the file-writing overload, but returns a Sequence instead
 * of writing output. Defaults: sortContext false, contentLengthLimit -1, filesNumberLimit 10.
 */
fun collectContexts(
    language: Language,
    inputDirectory: Path,
    strategyName: String,
    splitsFile: Path,
    sortContext: Boolean = false,
    contentLengthLimit: Int = -1,
    filesNumberLimit: Int = 10,
    editorActivityMockDataDir: Path? = null,
    prebuiltIndex: Path? = null,
    configurations: Map<String, *>
): Sequence<String> {
    val strategies = getContextCollectionStrategies(
        inputDirectory.toAbsolutePath().normalize().toFile(),
        editorActivityMockDataDir?.toFile(),
        prebuiltIndex?.toFile(),
        configurations = configurations
    )
    val languageStrategies = strategies[language]
        ?: throw IllegalArgumentException("Unknown language in context collection command")
    val contextCollectionStrategy = languageStrategies.find { it.name == strategyName }
        ?: throw IllegalArgumentException("Unknown strategy name in context collection command")
    return ContextCollector(language, contextCollectionStrategy)
        .collectContexts(
            inputDirectory,
            splitsFile,
            sortContext,
            contentLengthLimit,
            filesNumberLimit
        )
}

/**
 * Only Kotlin and Java have index builders; any other language throws IllegalArgumentException.
 */
fun buildIndex(language: Language, inputDirectory: Path, outputFile: Path) {
    when (language) {
        Language.kotlin -> KotlinPackageIndexBuilder(inputDirectory.toFile()).buildAndDumpTo(outputFile.toFile())
        Language.java -> JavaPackageIndexBuilder(inputDirectory.toFile()).buildAndDumpTo(outputFile.toFile())
        else -> throw IllegalArgumentException("Unsupported language in build index command")
    }
}

fun processSplits(
    language: Language,
    inputDirectory: Path,
    outputDirectory: Path,
    strategy: SplitProcessingStrategy,
    fraction: Double,
    seed: Int
) {
    val splitFiles = selectSplitFiles(inputDirectory)
    // Both lookups use !!, so a language other than Kotlin or Python, or a strategy absent from
    // that language's map, throws NullPointerException before anything is printed.
    val processor = getSplitProcessingStrategies()[language]!![strategy]!!
    println(
        "Split processing for $language with strategy ${strategy.id} and fraction $fraction. " +
                "Results are saved to $outputDirectory"
    )
    for (inputFile in splitFiles) {
        // Keeps the input layout: with input /in, file /in/a/b.json and output /out, the result is
        // /out/a/b.json.
        val outputFile = Paths.get("$outputDirectory/" + inputDirectory.relativize(inputFile))
        val splits = readSplits(inputDirectory, inputFile)
        // Every file gets the same fraction and seed, so each file's processing starts from the
        // same seed.
        val output = processSplitsWith(splits.asSequence(), strategy, processor, fraction, seed)
        println("Processing ${splits.size} splits from $inputFile with strategy ${strategy.id} and fraction $fraction")
        writeSplits(inputDirectory, outputFile, output, language)
    }
}
