/*
 * Checks that cachedIn stores the whole flow under its key even when the first collector takes
 * only one item, so a later flow with the same key replays 1, 2, 3 instead of emitting 9.
 */
package ai.grazie.code.features.common.completion

import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class CompletionUtilsTest {
    @Test
    fun `cachedIn caches the whole flow even when the first collection stops early`() = runBlocking {
        val cache = Caching.suspendable<String, List<Int>>(10)
        assertEquals(listOf(1), flowOf(1, 2, 3).cachedIn(cache, "k").take(1).toList())
        assertEquals(listOf(1, 2, 3), flowOf(9).cachedIn(cache, "k").toList())
    }
}
