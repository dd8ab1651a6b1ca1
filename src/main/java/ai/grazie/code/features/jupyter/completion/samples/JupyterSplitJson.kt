/*
 * Serializable form of a notebook split, encoded and decoded through kotlinx.serialization with
 * hyphenated keys for the three cell lists.
 */
package ai.grazie.code.features.jupyter.completion.samples

import ai.grazie.code.features.common.cli.completion.splitting.CodeEngineSplitPayloadJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JupyterSplitJson(
  val path: String,
  @SerialName("prefix-cells") val prefixCells: List<JupyterSplitPrefixOrSuffix>,
  @SerialName("middle-cells") val middleCells: List<JupyterSplitMiddle>,
  @SerialName("suffix-cells") val suffixCells: List<JupyterSplitPrefixOrSuffix>,
  @SerialName("code-engine") val codeEngine: CodeEngineSplitPayloadJson = CodeEngineSplitPayloadJson.DEFAULT,
)
