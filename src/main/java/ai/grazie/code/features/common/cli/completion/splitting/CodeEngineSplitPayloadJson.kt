/*
 * Serializable record of how a split was made: strategy id, language, engine version under the
 * JSON key ce-version, and optional postprocessing.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.model.Language
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeEngineSplitPayloadJson(
    val type: String,
    val language: String,
    @SerialName("ce-version") val codeEngineVersion: String,
    val postprocessing: String? = null,
) {
    companion object {
        /**
         * Fallback payload using the Unknown strategy and language; postprocessing stays null.
         */
        val DEFAULT =
            CodeEngineSplitPayloadJson(
                type = SplittingStrategy.Unknown.id,
                language = Language.unknown.name,
                codeEngineVersion = "Unknown",
            )
    }
}
