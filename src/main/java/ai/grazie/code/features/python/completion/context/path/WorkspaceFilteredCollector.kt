package ai.grazie.code.features.python.completion.context.path

import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the values that the workspace does not exclude. */
class WorkspaceFilteredCollector(
  private val downstream: FlowCollector<Any?>,
  private val pathCollector: PythonImportsPathCollector
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    // Each value is checked on its own, so excluded values are dropped without ending the flow.
    if (!pathCollector.workspaceProvider.isExcluded(value)) {
      downstream.emit(value)
    }
  }
}
