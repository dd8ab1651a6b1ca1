package ai.grazie

/**
 * A typed per-instance bag of values; it takes no part in `equals`/`hashCode` of subclasses.
 */
open class DataHolder {
    /** A key compared by identity. */
    class Key<T>

    /**
     * Keys compare by identity, so two Key instances never share an entry, even with the same
     * type.
     */
    private val data = HashMap<Key<*>, Any?>()

    /**
     * This gives null both for a missing key and for a stored null.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = data[key] as T?

    operator fun <T> set(key: Key<T>, value: T) {
        data[key] = value
    }

    fun <T> put(key: Key<T>, value: T) = set(key, value)
}
