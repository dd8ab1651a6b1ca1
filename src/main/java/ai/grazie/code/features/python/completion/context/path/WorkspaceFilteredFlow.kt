package ai.grazie.code.features.python.completion.context.path

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collection re-collects the upstream and filters it again through the workspace.
 */
class WorkspaceFilteredFlow(
  private val upstream: Flow<Any?>,
  private val pathCollector: PythonImportsPathCollector
) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    upstream.collect(WorkspaceFilteredCollector(collector, pathCollector))
  }
}
