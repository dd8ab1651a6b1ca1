package ai.grazie.code.features.jupyter.completion.samples

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The cut cell of a split: its source as prefix + middle + suffix.
 */
@Serializable
data class JupyterSplitMiddle(
    @SerialName("cell-type") val cellType: String,
    val prefix: String,
    val middle: String,
    val suffix: String,
    val outputs: List<JsonElement>,
)
