/*
 * Replays the upstream flow, skipping values equal to the path.
 */
package ai.grazie.code.features.python.completion.context.path

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PathFilteredFlow(
  private val upstream: Flow<Any?>,
  private val path: Any?
) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    // Wraps the caller's collector anew on each collect, so upstream runs only when collected.
    upstream.collect(PathFilteredCollector(collector, path))
  }
}
