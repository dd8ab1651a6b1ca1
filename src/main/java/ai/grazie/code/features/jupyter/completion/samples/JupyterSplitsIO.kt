package ai.grazie.code.features.jupyter.completion.samples

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.features.common.cli.completion.splitting.CodeEngineSplitPayloadJson
import ai.grazie.code.features.common.cli.completion.splitting.toJsonStringBasic
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Writes one [JupyterSplitJson] a line (JSON Lines), the path relative to [inputDirectory] with '/'.
 */
internal fun writeSplits(inputDirectory: Path, outputFile: Path, splits: Sequence<JupyterSplit>, language: Language) {
    outputFile.toFile().apply { parentFile?.mkdirs() }.bufferedWriter().use { writer ->
        splits.forEach { split ->
            val json = JupyterSplitJson(
                inputDirectory.relativize(split.path).invariantSeparatorsPathString,
                split.parts.prefixCells,
                split.parts.middleCells,
                split.parts.suffixCells,
                CodeEngineSplitPayloadJson(split.type, language.name, CODE_ENGINE_VERSION),
            )
            writer.append(json.toJsonStringBasic()).append('\n')
        }
    }
}
