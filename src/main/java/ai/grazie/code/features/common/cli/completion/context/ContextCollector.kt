/*
 * Turns a splits file into JSON Lines of completion contexts. Each split's caret is the length of
 * its prefix, and the strategy collects contexts there. The result is optionally sorted by score,
 * then cut to a file count and a total text length, and serialised with paths relative to the
 * input directory. The writer overload drains the lazy sequence overload into the output file, so
 * both produce the same lines. A context's score is the first value in its metrics map.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.features.common.cli.completion.splitting.readSplits
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.contexts
import ai.grazie.code.features.jupyter.completion.samples.readJupyterSplits
import ai.grazie.code.files.model.Language
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Runs one strategy at the caret of every split (the end of its prefix) and renders one JSON line per split.
 */
class ContextCollector(val language: Language, private val strategy: LegacyContextCollectionStrategy<File>) {
    fun collectContexts(
        inputDirectory: Path,
        splitsFile: Path,
        outputFile: Path,
        sortContext: Boolean,
        contentLengthLimit: Int,
        filesNumberLimit: Int
    ) {
        // Missing parent directories are created first. Each line ends with '\n', and `use` closes
        // the file whether writing finishes or fails.
        outputFile.toFile().apply { parentFile?.mkdirs() }.bufferedWriter().use { writer ->
            collectContexts(inputDirectory, splitsFile, sortContext, contentLengthLimit, filesNumberLimit)
                .forEach { writer.append(it).append('\n') }
        }
    }

    /**
     * Lazy: a split's contexts are collected when its line is taken. Negative limits mean no limit. Split paths are
     * made absolute and normalised, as the strategies' root is; Jupyter splits are read as splits of the code text.
     */
    fun collectContexts(
        inputDirectory: Path,
        splitsFile: Path,
        sortContext: Boolean,
        contentLengthLimit: Int,
        filesNumberLimit: Int
    ): Sequence<String> {
        // Normalising here and in `relative` lets `startsWith` compare paths written with `..` or
        // `.` segments on equal terms.
        val root = inputDirectory.toAbsolutePath().normalize()
        // Inside the root the path becomes relative with '/' separators; outside it, the absolute
        // form is kept. Example: root /data turns /data/src/A.kt into "src/A.kt" but leaves
        // /other/B.kt as it is.
        fun relative(path: Path): String = path.toAbsolutePath().normalize().let {
            if (it.startsWith(root)) root.relativize(it).invariantSeparatorsPathString else it.toString()
        }
        val splits = if (language == Language.jupyter) readJupyterSplits(root, splitsFile) else readSplits(root, splitsFile)
        return splits.asSequence().map { split ->
            val offset = split.parts.prefix.length
            // `runBlocking` blocks for each split until the strategy's flow completes. Every
            // context is gathered before sorting and limits apply, so the limits never shorten the
            // collection itself.
            val collected = runBlocking { strategy.contexts(split.path.normalize().toFile(), offset).toList() }
            // Unscored contexts rank below every scored one. The sort is stable, so ties keep the
            // strategy's order.
            val sorted = if (sortContext) collected.sortedByDescending { it.score ?: Double.NEGATIVE_INFINITY } else collected
            // A limit of 0 keeps no context.
            val capped = if (filesNumberLimit >= 0) sorted.take(filesNumberLimit) else sorted
            var length = 0
            // The running total grows inside the predicate, and taking stops at the first context
            // that would pass the limit, even if later ones would fit. Example: limit 100 with
            // lengths 60, 50, 10 keeps only the first, since 60+50=110.
            val kept = if (contentLengthLimit < 0) capped else capped.takeWhile {
                length += it.text.length
                length <= contentLengthLimit
            }
            val contexts = kept.map { ContextJson(relative(it.path.toPath()), it.text, it.score) }
            // The offset written out is the caret, the prefix length.
            json.encodeToString(SplitContextsJson(relative(split.path), offset, contexts))
        }
    }

    /**
     * Null when the context has no metrics.
     */
    private val CollectedContext<File>.score: Double? get() = metrics.values.firstOrNull()

    @Serializable
    private data class ContextJson(val path: String, val text: String, val score: Double? = null)

    @Serializable
    private data class SplitContextsJson(val path: String, val offset: Int, val contexts: List<ContextJson>)

    private companion object {
        // With `explicitNulls` off, a null score is left out of the JSON instead of being written
        // as null.
        val json = Json { explicitNulls = false }
    }
}
