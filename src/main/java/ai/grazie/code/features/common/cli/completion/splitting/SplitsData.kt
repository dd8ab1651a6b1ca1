/*
 * Converts Split to SplitJson for output and back: the path becomes root-relative with forward
 * slashes on the way out and is resolved against the root on the way in.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.files.model.Language
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal fun Split.toJsonString(root: Path, language: Language): String = toJsonObject(
  root,
  language
).toJsonStringBasic()

internal inline fun <reified T : Any> T.toJsonStringBasic(): String = Json {
  // Omits null fields, such as absent postprocessing, instead of writing null.
  explicitNulls = false
}.encodeToString(
  this
)

private fun Split.toJsonObject(root: Path, language: Language): SplitJson {
  // E.g. root /repo and path /repo/src/A.kt give src/A.kt.
  val pathRelativeToRoot = root.relativize(path).invariantSeparatorsPathString
  return SplitJson(
    pathRelativeToRoot,
    parts.prefix,
    parts.middle,
    parts.suffix,
    CodeEngineSplitPayloadJson(
      type,
      language.name,
      CODE_ENGINE_VERSION,
      postprocessing
    )
  )
}

/**
 * Drops the payload's language and engine version.
 */
internal fun SplitJson.toInternalObject(root: Path): Split = Split(
  root.resolve(path),
  codeEngine.type,
  Split.Parts(prefix, middle, suffix),
  codeEngine.postprocessing
)
