/*
 * Multi-valued HTTP headers that are compared by their content.
 */
package ai.grazie.model.cloud

class HeaderCollection(private val headers: Map<String, List<String>>) {
    fun entries(): Set<Map.Entry<String, List<String>>> = headers.entries

    /**
     * On a duplicate name the right-hand collection's values replace the left's instead of being
     * merged, as with map plus.
     */
    operator fun plus(other: HeaderCollection): HeaderCollection = HeaderCollection(headers + other.headers)

    override fun equals(other: Any?): Boolean = other is HeaderCollection && headers == other.headers

    override fun hashCode(): Int = headers.hashCode()

    override fun toString(): String = "HeaderCollection($headers)"

    companion object {
        fun empty(): HeaderCollection = HeaderCollection(emptyMap())
    }
}

/**
 * A repeated name keeps the last pair given.
 */
fun HeaderCollection.Companion.of(vararg headers: Pair<String, List<String>>): HeaderCollection = HeaderCollection(mapOf(*headers))
