/*
 * Picks a seeded random sample of files under a directory whose detected language is in a language
 * set, and stores splits as one JSON object per line. Selection collects every match before
 * shuffling, so the whole tree is walked even for small limits. Writing passes the input directory
 * to each split's conversion, and readSplits needs that same directory.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageSet
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.io.path.walk
import kotlin.random.Random

fun selectFilesForSplitting(configuration: SplittingConfiguration): Sequence<Path> =
    selectFilesForSplitting(
        configuration.inputDirectory,
        configuration.languageSet,
        configuration.fileLimit,
        configuration.random,
    )

fun selectFilesForSplitting(inputDirectory: Path, language: Language, fileLimit: Int, random: Random): Sequence<Path> =
    selectFilesForSplitting(inputDirectory, LanguageSet.of(language), fileLimit, random)

/**
 * A negative fileLimit is clamped to 0, giving an empty result; a limit above the match count
 * returns all matches. The suspending language check blocks once per walked path.
 */
private fun selectFilesForSplitting(
    inputDirectory: Path,
    languageSet: LanguageSet,
    fileLimit: Int,
    random: Random,
): Sequence<Path> {
    // Sorting first makes the seeded shuffle independent of the file system's walk order
    return inputDirectory.walk()
        .filter { path -> runBlocking { languageSet.contains(JVMLanguageProvider.language(path.toFile())) } }
        .toList()
        .sorted()
        .shuffled(random)
        .take(fileLimit.coerceAtLeast(0))
        .asSequence()
}

// JSON I/O

fun readSplits(inputDirectory: Path, inputFile: Path): List<Split> =
    inputFile.bufferedReader().useLines { lines -> lines
        .map { line -> Json.decodeFromString<SplitJson>(line).toInternalObject(inputDirectory) }
        .toList()
    }

fun Sequence<Split>.writeSplits(configuration: SplittingConfiguration) {
    writeSplits(configuration.inputDirectory, configuration.outputFile, this)
}

/**
 * When language is null, it is detected separately for each split from its path.
 */
fun writeSplits(inputDirectory: Path, outputFile: Path, splits: Sequence<Split>, language: Language? = null) {
    // Missing parent directories are created first.
    outputFile.toFile().apply { parentFile?.mkdirs() }.bufferedWriter().use { writer ->
        splits.forEach { split ->
            val effectiveLanguage = language ?: runBlocking { JVMLanguageProvider.language(split.path.toFile()) }
            writer.append(split.toJsonString(inputDirectory, effectiveLanguage))
            // The newline per record lets readSplits decode the file line by line.
            writer.append('\n')
        }
    }
}
