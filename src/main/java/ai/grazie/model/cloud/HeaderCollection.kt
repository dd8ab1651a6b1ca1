package ai.grazie.model.cloud

/**
 * Header names are looked up case-insensitively; equality compares the map as given.
 */
class HeaderCollection(private val headers: Map<String, List<String>>) {
    operator fun get(name: String): List<String>? =
        headers[name] ?: headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    fun entries(): Set<Map.Entry<String, List<String>>> = headers.entries

    operator fun plus(other: HeaderCollection): HeaderCollection = HeaderCollection(headers + other.headers)

    override fun equals(other: Any?): Boolean = other is HeaderCollection && headers == other.headers

    override fun hashCode(): Int = headers.hashCode()

    override fun toString(): String = "HeaderCollection($headers)"

    companion object {
        fun empty(): HeaderCollection = HeaderCollection(emptyMap())
    }
}

fun HeaderCollection.Companion.of(vararg headers: Pair<String, List<String>>): HeaderCollection = HeaderCollection(mapOf(*headers))
