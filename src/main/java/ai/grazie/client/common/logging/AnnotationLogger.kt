package ai.grazie.client.common.logging

/**
 * Receives one line per request a cloud client sends.
 */
fun interface AnnotationLogger {
    fun annotate(message: String)

    companion object {
        // This logger discards every message, for callers that keep no request log.
        val None = AnnotationLogger { }
    }
}
