/*
 * Holds a response's headers and optional raw body, decoding the body as UTF-8 text on demand. The
 * String constructors encode to bytes, and the deprecated ones convert old-style headers, so every
 * path ends in the primary constructor. equals and hashCode compare the body by content.
 */
package ai.grazie.client.common.model

public data class HTTPResponse(val headers: ai.grazie.model.cloud.HeaderCollection, val bytes: ByteArray?) {
    public constructor(headers: ai.grazie.model.cloud.HeaderCollection, content: String) : this(headers, content.encodeToByteArray())

    @Deprecated(message = "In favor of overload with new HeaderCollection")
    public constructor(headers: HeaderCollection, bytes: ByteArray?) : this(headers.toHeaderCollection(), bytes)

    @Deprecated(message = "In favor of overload with new HeaderCollection")
    public constructor(headers: HeaderCollection, content: String) : this(headers, content.encodeToByteArray())

    /**
     * Null when there is no body; the bytes are decoded again on each access.
     */
    public val content: String? get() = bytes?.decodeToString()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null or subclass instance is never equal.
        if (javaClass != other?.javaClass) return false

        other as HTTPResponse

        if (headers != other.headers) return false
        // Arrays are compared by content, not by reference
        if (bytes != null) {
            if (other.bytes == null) return false
            if (!bytes.contentEquals(other.bytes)) return false
        } else if (other.bytes != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = headers.hashCode()
        // A null body contributes 0, in line with equals treating two null bodies as equal.
        result = 31 * result + (bytes?.contentHashCode() ?: 0)
        return result
    }
}
