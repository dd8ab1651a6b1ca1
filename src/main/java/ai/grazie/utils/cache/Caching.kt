/*
 * Provides an in-memory cache for suspending code. Caching.suspendable builds a cache over
 * LruCacheMap whose entries carry the time they were stored, and one mutex guards every access to
 * the map.
 */
package ai.grazie.utils.cache

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

sealed class CacheValue {
    data class WithTime<V>(val value: V, val time: Long) : CacheValue()
}

interface SuspendableCache<K, V> {
    suspend fun get(key: K): V?

    suspend fun put(key: K, value: V)

    /**
     * [default] runs outside the lock, so it may use this cache itself.
     */
    suspend fun getOrPut(key: K, default: suspend () -> V): V
}

object Caching {
    /**
     * Holds at most [capacity] entries; with [expireAfterMs], an entry older than that counts as absent.
     */
    fun <K : Any, V> suspendable(capacity: Int, expireAfterMs: Long? = null): SuspendableCache<K, V> =
        LruSuspendableCache(capacity, expireAfterMs)
}

private class LruSuspendableCache<K : Any, V>(capacity: Int, private val expireAfterMs: Long?) : SuspendableCache<K, V> {
    private val mutex = Mutex()
    private val map = LruCacheMap<K, V>(capacity, minOf(capacity, 16))

    /**
     * Must be called with the mutex held. An expired entry is removed: with expireAfterMs 1000, an
     * entry stored 1500 ms ago is dropped and null is returned.
     */
    private fun fresh(key: K): CacheValue.WithTime<V>? {
        val entry = map[key] ?: return null
        if (expireAfterMs != null && System.currentTimeMillis() - entry.time > expireAfterMs) {
            map.remove(key)
            return null
        }
        return entry
    }

    override suspend fun get(key: K): V? = mutex.withLock { fresh(key)?.value }

    override suspend fun put(key: K, value: V) = mutex.withLock {
        map[key] = CacheValue.WithTime(value, System.currentTimeMillis())
    }

    override suspend fun getOrPut(key: K, default: suspend () -> V): V {
        // Between this check and put another caller may compute the same key, so default can run
        // more than once and the last put wins.
        mutex.withLock { fresh(key) }?.let { return it.value }
        val value = default()
        put(key, value)
        return value
    }
}
