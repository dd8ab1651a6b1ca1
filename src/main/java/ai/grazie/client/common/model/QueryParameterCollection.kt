/*
 * Maps each parameter name to an ordered list of values; set replaces a key's list, while add
 * appends and creates the list on first use.
 */
package ai.grazie.client.common.model

public class QueryParameterCollection {
    private val values = HashMap<String, MutableList<String>>()

    public operator fun set(key: String, values: Array<String>) {
        // Copies the array, so later changes to the caller's array leave stored values unchanged.
        this.values[key] = values.toMutableList()
    }

    public fun add(key: String, value: String) {
        values.getOrPut(key) { ArrayList() }.add(value)
    }

    public fun remove(key: String) {
        values.remove(key)
    }

    /**
     * The case-insensitive path scans entries, so with keys "id" and "ID" whichever HashMap
     * iterates first wins.
     */
    public operator fun get(key: String, caseSensitive: Boolean = false): Array<String>? {
        if (!caseSensitive) {
            return values.entries
                .firstOrNull { it.key.lowercase() == key.lowercase() }
                ?.value
                ?.toTypedArray()
        }

        return values[key]?.toTypedArray()
    }

    public fun getKeys(): Array<String> = values.keys.toTypedArray()

    public companion object {
        public fun empty() = QueryParameterCollection()
    }
}
