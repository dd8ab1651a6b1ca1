/*
 * Serializable enum of feedback kinds, each holding a fixed display string.
 */
package ai.grazie.feedback

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackType(val display: String) {
    FALSE_POSITIVE("GEC"),
    COMPLETION("Completion")
}
