package ai.grazie.code.features.python.completion.context.path

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf

/** A file stays as it is; anything else is expanded to its listed entries. */
class ImportSourceExpander(
  private val pathCollector: PythonImportsPathCollector
) : suspend (Any?) -> Flow<Any?> {
  override suspend fun invoke(importSource: Any?): Flow<Any?> {
    // Only files are passed through unchanged; a non-file is replaced by its entries and never
    // emitted itself.
    return if (pathCollector.fileSystemProviderSelect.isFile(importSource)) {
      flowOf(importSource)
    } else {
      // An empty listing yields an empty flow, so that source contributes nothing.
      pathCollector.fileSystemProviderSelect.list(importSource).asFlow()
    }
  }
}
