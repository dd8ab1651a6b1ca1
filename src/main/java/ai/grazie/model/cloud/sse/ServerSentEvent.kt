package ai.grazie.model.cloud.sse

/**
 * One server-sent event: data lines joined by newlines, plus the optional event, id and retry fields.
 */
data class ServerSentEvent(
    val data: String,
    val event: String? = null,
    val id: String? = null,
    val retry: Long? = null,
)
