package ai.grazie.code.features.jupyter.completion.samples

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A whole cell before or after the middle cell of a split.
 */
@Serializable
data class JupyterSplitPrefixOrSuffix(
    @SerialName("cell-type") val cellType: String,
    val outputs: List<JsonElement>,
    val source: String,
)
