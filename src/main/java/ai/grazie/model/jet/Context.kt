package ai.grazie.model.jet

import kotlinx.serialization.Serializable

/**
 * Files beside the one being completed, sent with a completion call.
 */
@Serializable
data class Context(val files: List<File>) {
    /**
     * Each file is sent whole, paired with its path as a string.
     */
    @Serializable
    data class File(val path: String, val content: String)
}
