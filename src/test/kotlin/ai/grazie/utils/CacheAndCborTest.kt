package ai.grazie.utils

import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cbor.CBOR
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CacheAndCborTest {
    @Serializable
    data class Sample(val name: String, val sizes: List<Int>, val parent: Sample? = null)

    @Test
    fun `cbor round trip`() {
        val sample = Sample("a", listOf(1, 2), Sample("b", emptyList()))
        assertEquals(sample, CBOR.Default.parse(Sample.serializer(), CBOR.Default.bytes(sample)))
    }

    @Test
    fun `cache returns cached values and evicts past capacity`() = runBlocking {
        val cache = Caching.suspendable<String, Int>(capacity = 2)
        var loads = 0
        assertEquals(1, cache.getOrPut("a") { ++loads })
        assertEquals(1, cache.getOrPut("a") { ++loads })
        cache.put("b", 2)
        cache.put("c", 3)
        assertNull(cache.get("a"))
        assertEquals(2, cache.get("b"))
        assertEquals(3, cache.get("c"))
    }

    @Test
    fun `entries expire after the time limit`() = runBlocking {
        val cache = Caching.suspendable<String, Int>(10, 200)
        cache.put("a", 1)
        assertEquals(1, cache.get("a"))
        delay(400)
        assertNull(cache.get("a"))
        assertEquals(5, cache.getOrPut("a") { 5 })
    }
}
