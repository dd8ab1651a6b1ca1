/*
 * Collects header values per name in insertion order, keeping every value of a repeated name. It
 * converts them into the cloud HeaderCollection with read-only copies of the lists.
 */
package ai.grazie.client.common.model

/**
 * The old header holder, kept for the deprecated HTTPResponse constructors.
 */
@Deprecated("In favor of ai.grazie.model.cloud.HeaderCollection")
public class HeaderCollection {
    private val values = LinkedHashMap<String, MutableList<String>>()

    public fun add(key: String, value: String) {
        values.getOrPut(key) { ArrayList() }.add(value)
    }

    public fun toHeaderCollection(): ai.grazie.model.cloud.HeaderCollection =
        ai.grazie.model.cloud.HeaderCollection(values.mapValues { it.value.toList() })
}
