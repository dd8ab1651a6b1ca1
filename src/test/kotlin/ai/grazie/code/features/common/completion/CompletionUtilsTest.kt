package ai.grazie.code.features.common.completion

import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.paths
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals

class CompletionUtilsTest {
    @Test
    fun `cachedIn caches the whole flow even when the first collection stops early`() = runBlocking {
        val cache = Caching.suspendable<String, List<Int>>(10)
        assertEquals(listOf(1), flowOf(1, 2, 3).cachedIn(cache, "k").take(1).toList())
        assertEquals(listOf(1, 2, 3), flowOf(9).cachedIn(cache, "k").toList())
    }

    @Test
    fun `a shared path collector runs once and completes for each consumer`() = runBlocking {
        val runs = AtomicInteger()
        val scope = CoroutineScope(Dispatchers.Default)
        val shared = object : PathCollector<String> {
            override suspend fun FlowCollector<ContextPath<String>>.emitPaths(origin: String, offset: Int) {
                runs.incrementAndGet()
                emit(ContextPath("$origin/a"))
                emit(ContextPath("$origin/b"))
            }
        }.shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)
        repeat(2) { assertEquals(listOf("o/a", "o/b"), shared.paths("o", 0).toList().map { it.path }) }
        assertEquals(1, runs.get())
        scope.cancel()
    }
}
