package ai.grazie.code.features.python.completion.context.path

import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Maps an imported name to its candidate sources: relative to the path first,
 * then from the workspace roots, then by file search.
 */
class ImportSourceMapper(
  private val pathCollector: PythonImportsPathCollector,
  private val path: Any?
) : suspend (PythonImportsProvider.ImportedQualifiedName) -> Flow<Any?> {
  override suspend fun invoke(importedName: PythonImportsProvider.ImportedQualifiedName): Flow<Any?> =
    flow {
      // Order matters: downstream sees relative sources before workspace-root and file-search
      // ones, and each stage runs only after the previous flow completes.
      emitAll(pathCollector.resolveRelativeImportSource(path, importedName))
      emitAll(pathCollector.resolveImportSourceStartingFromWorkspaceRoots(importedName))
      // Nothing removes duplicates here, so one source found by several stages is emitted more
      // than once.
      emitAll(pathCollector.resolveImportSourceByFileSearch(importedName))
    }
}
