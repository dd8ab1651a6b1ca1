package ai.grazie.code.files.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Workspace-wide text search: [Plain] matches the literal query, [Regex] a [kotlin.text.Regex].
 */
interface TextSearchProvider {
    interface Plain<P> {
        suspend fun searchEverywhere(query: String): Flow<Occurrence<P>>
    }

    interface Regex<P> {
        suspend fun searchEverywhere(query: String): Flow<Occurrence<P>>
    }

    /**
     * offset is a character index into the whole file text, not into a line.
     */
    data class Occurrence<P>(val path: P, val offset: Int)

    companion object {
        /** The paths of [occurrences], each once, in order of first occurrence. */
        fun <P> distinctPaths(occurrences: Flow<Occurrence<P>>): Flow<P> = flow {
            // Holds every path seen so far, so memory grows with the number of distinct paths.
            val seen = HashSet<P>()
            occurrences.collect { if (seen.add(it.path)) emit(it.path) }
        }
    }
}
