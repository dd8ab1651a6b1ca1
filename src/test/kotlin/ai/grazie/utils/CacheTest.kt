/*
 * Checks that the suspendable cache from Caching runs a loader only on a miss, holds no more
 * entries than its capacity, and treats an entry past its age limit as absent.
 */
package ai.grazie.utils

import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CacheTest {
    @Test
    fun `cache returns cached values and evicts past capacity`() = runBlocking {
        val cache = Caching.suspendable<String, Int>(capacity = 2)
        var loads = 0
        assertEquals(1, cache.getOrPut("a") { ++loads })
        // A hit skips the block, so loads stays 1; a second run would have returned 2.
        assertEquals(1, cache.getOrPut("a") { ++loads })
        cache.put("b", 2)
        cache.put("c", 3)
        assertNull(cache.get("a"))
        assertEquals(2, cache.get("b"))
        assertEquals(3, cache.get("c"))
    }

    @Test
    fun `an entry older than the time limit counts as absent`() = runBlocking {
        // Every age, zero included, exceeds a negative limit: the entry expires with no waiting
        val cache = Caching.suspendable<String, Int>(10, -1)
        cache.put("a", 1)
        assertNull(cache.get("a"))
        // The expired entry counts as a miss, so the block runs and 5 replaces the stored 1.
        assertEquals(5, cache.getOrPut("a") { 5 })
    }
}
