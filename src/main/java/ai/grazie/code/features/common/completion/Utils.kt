package ai.grazie.code.features.common.completion

import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

/**
 * Emits elements of the underlying flow until [timeout] has elapsed, then stops collecting and closes the flow.
 */
fun <T> Flow<T>.takeUntilTimeout(timeout: Duration): Flow<T> = channelFlow {
    // Collection runs in a child coroutine so the timeout can stop waiting and cancel it mid-flow.
    val collector = launch {
        this@takeUntilTimeout.collect { send(it) }
    }
    withTimeoutOrNull(timeout) { collector.join() }
    collector.cancel()
    close()
}

fun <T> Flow<T>.distinct(): Flow<T> {
    return flow {
        // Each collection has its own seen set
        val seen = mutableSetOf<T>()
        collect { value ->
            if (value !in seen) {
                seen.add(value)
                emit(value)
            }
        }
    }
}

suspend fun <K, T> Flow<T>.cachedIn(suspendableCache: SuspendableCache<K, List<T>>, key: K): Flow<T> = flow {
    // On a miss the flow is collected fully before it is cached and emitted; an existing entry is replayed
    val cacheResult = suspendableCache.getOrPut(key) { this@cachedIn.toList() }
    emitAll(cacheResult.asFlow())
}

/**
 * Two empty sets give 0/0, which is NaN. Example: {a,b} and {b,c} give 1/3.
 */
fun <T> calculateIoU(set: Set<T>, otherSet: Set<T>): Double {
    val inter = set.intersect(otherSet).size
    val union = set.size + otherSet.size - inter
    return inter.toDouble() / union
}

fun calculatePathDistance(components: List<String>, otherComponents: List<String>): Int {
    // Only the common prefix counts, as in a tree. Example: [a,b,c] vs [a,d] gives 3+2-2=3.
    return components.size + otherComponents.size - 2 * (components zip otherComponents).takeWhile { it.first == it.second }.size
}
