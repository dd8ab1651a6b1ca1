package ai.grazie.code.features.common.cli.completion.splitting

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line of a split file; path is relative to the input directory, with '/' separators.
 */
@Serializable
internal data class SplitJson(
    val path: String,
    val prefix: String,
    val middle: String,
    val suffix: String,
    @SerialName("code-engine") val codeEngine: CodeEngineSplitPayloadJson = CodeEngineSplitPayloadJson.DEFAULT,
)
