package ai.grazie.code.features.jupyter.completion.samples

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.features.common.cli.completion.splitting.CodeEngineSplitPayloadJson
import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.toJsonStringBasic
import ai.grazie.code.files.model.Language
import kotlinx.serialization.json.Json
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Writes one [JupyterSplitJson] a line (JSON Lines), the path relative to [inputDirectory] with '/'.
 */
internal fun writeSplits(inputDirectory: Path, outputFile: Path, splits: Sequence<JupyterSplit>, language: Language) {
    // Parent directories are created first. An existing output file is overwritten.
    outputFile.toFile().apply { parentFile?.mkdirs() }.bufferedWriter().use { writer ->
        splits.forEach { split ->
            val json = JupyterSplitJson(
                inputDirectory.relativize(split.path).invariantSeparatorsPathString,
                split.parts.prefixCells,
                split.parts.middleCells,
                split.parts.suffixCells,
                CodeEngineSplitPayloadJson(split.type, language.name, CODE_ENGINE_VERSION),
            )
            // Each split is written as one object on its own line, so readJupyterSplits can decode
            // the file line by line.
            writer.append(json.toJsonStringBasic()).append('\n')
        }
    }
}

/**
 * Reads the lines [writeSplits] writes as splits of the notebook's code text, its code cells joined by `\n` as
 * [JupyterNotebookProcessing.codeText] joins them: the prefix ends at the middle cell's caret.
 */
internal fun readJupyterSplits(inputDirectory: Path, inputFile: Path): List<Split> =
    inputFile.bufferedReader().useLines { lines -> lines
        .map { line -> Json.decodeFromString<JupyterSplitJson>(line) }
        .map { json ->
            val cell = json.middleCells.single()
            // single() above throws unless there is exactly one middle cell. For example, prefix
            // cells "a" and "b" with a middle prefix "c" give "a\nb\nc".
            val prefix = (json.prefixCells.map { it.source } + cell.prefix).joinToString("\n")
            // The middle cell's suffix comes first, then the following cells. For example, suffix
            // "x" and one cell "y" give "x\ny".
            val suffix = (listOf(cell.suffix) + json.suffixCells.map { it.source }).joinToString("\n")
            // Resolving against inputDirectory reverses the relativize in writeSplits.
            Split(inputDirectory.resolve(json.path), json.codeEngine.type, Split.Parts(prefix, cell.middle, suffix))
        }
        .toList()
    }
