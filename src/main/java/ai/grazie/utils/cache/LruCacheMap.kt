package ai.grazie.utils.cache

// Evicts the eldest entry once the map holds more than [total] entries.
internal class LruCacheMap<K : Any, V>(private val total: Int, initialCapacity: Int) : LinkedHashMap<K, CacheValue.WithTime<V>>(initialCapacity, 0.75f, false) {
    /**
     * The third constructor argument is false, so order is insertion order and reads do not
     * refresh an entry; eviction drops the oldest insert.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, CacheValue.WithTime<V>>): Boolean {
        return size > total
    }
}
