/*
 * Finds the Python files that a source file imports so they can serve as completion context. For
 * each import reported by the imports provider, three lookups run concurrently: relative to the
 * file's own directory, under each workspace root, and by a workspace file search whose results
 * are cached per import. Package directories are swapped for their __init__.py, then directories,
 * the origin file and duplicates are dropped. Each lookup tries the module path first and then
 * that path extended by the imported name, since the name may itself be a submodule.
 */
package ai.grazie.code.features.python.completion.context.path

import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.common.completion.takeUntilTimeout
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider.ImportedQualifiedName
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

class PythonImportsPathCollector<Path>(
  private val languageProvider: LanguageProvider<Path>,
  private val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  private val fileSystemProviderRead: FileSystemProvider.Read<Path>,
  private val workspaceProvider: WorkspaceProvider<Path>,
  private val fileSearchAPI: WorkspaceProvider.FileSearch<Path>,
  private val importsProvider: PythonImportsProvider<Path>,
  private val searchCache: SuspendableCache<ImportedQualifiedName, List<Path>> = Caching.suspendable(500, 60000),
  private val configuration: Configuration,
): PathCollector<Path> {
  /**
   * The isFile check matters because an __init__.py path is built without confirming the file
   * exists.
   */
  override suspend fun FlowCollector<ContextPath<Path>>.emitPaths(origin: Path, offset: Int) {
    emitAll(origin.collectImportedModulesAndPackages()
      .filter { it != origin }
      .filter { fileSystemProviderSelect.isFile(it) }
      .map { ContextPath(it) })
  }

  /**
   * Both values bound each workspace file search: at most this many hits, and collection stops
   * once the timeout passes.
   */
  data class Configuration(
    val searchEverywhereLimit: Int = DEFAULT_SEARCH_EVERYWHERE_LIMIT,
    val searchEverywhereTimeout: Duration = DEFAULT_SEARCH_EVERYWHERE_TIMEOUT,
  ) {
    companion object {
      const val DEFAULT_SEARCH_EVERYWHERE_LIMIT = 50
      val DEFAULT_SEARCH_EVERYWHERE_TIMEOUT = 300.milliseconds
    }
  }

  /**
   * flatMapMerge runs the lookups concurrently, so paths arrive in no fixed order; distinct keeps
   * the first arrival of each.
   */
  private suspend fun Path.collectImportedModulesAndPackages(): Flow<Path> = importsProvider.collectImports(this)
    .flatMapMerge { iqn ->
      merge(
        resolveRelativeImportSource(iqn),
        resolveImportSourceStartingFromWorkspaceRoots(iqn),
        resolveImportSourceByFileSearch(iqn),
      )
    }
    .flatMapConcat { path ->
      // a package is represented by its __init__.py
      flow {
        if (fileSystemProviderSelect.isDirectory(path)) {
          // A package directory whose __init__.py path cannot be built contributes nothing.
          fileSystemProviderSelect.fromRelativeString(path, "__init__.py")?.let { emit(it) }
        } else {
          emit(path)
        }
      }
    }
    .filter { !fileSystemProviderSelect.isDirectory(it) }
    .filter { it != this }
    .distinct()

  private suspend fun Path.resolveRelativeImportSource(iqn: ImportedQualifiedName): Flow<Path> {
    val dir = fileSystemProviderSelect.parent(this) ?: return emptyFlow()
    return dir.resolveImportSourceFrom(iqn)
  }

  private suspend fun resolveImportSourceStartingFromWorkspaceRoots(iqn: ImportedQualifiedName): Flow<Path> {
    // Relative imports are resolved only against the importing file's directory, never from roots
    // or by search.
    if (iqn.isRelativeImport()) return emptyFlow()

    return workspaceProvider.workspaceRoots().flatMapMerge {
      it.resolveImportSourceFrom(iqn)
    }
  }

  private suspend fun resolveImportSourceByFileSearch(iqn: ImportedQualifiedName): Flow<Path> {
    if (iqn.isRelativeImport()) return emptyFlow()

    // The cache key is the whole imported qualified name, so a repeated import reuses earlier
    // search hits.
    return flow {
      emitAll(resolveImportSourceByFileSearch(iqn.source))

      iqn.name?.takeIf { it != "*" }?.let { name ->
        emitAll(resolveImportSourceByFileSearch(iqn.source + name))
      }
    }.cachedIn(searchCache, iqn)
  }

  private suspend fun Path.resolveImportSourceFrom(iqn: ImportedQualifiedName): Flow<Path> = flow {
    resolveImportSourceFrom(iqn.source)?.let { emit(it) }

    // A wildcard names no module, so only the source path is tried.
    iqn.name?.takeIf { it != "*" }?.let { name ->
      resolveImportSourceFrom(iqn.source + name)?.let { emit(it) }
    }
  }

  /**
   * A relative import's source list starts with one or more "." segments.
   */
  private fun ImportedQualifiedName.isRelativeImport(): Boolean = source.firstOrNull() == "."

  private suspend fun resolveImportSourceByFileSearch(source: List<String>): Flow<Path> {
    val nameWithoutExtension = source.lastOrNull()

    // An empty source has no name to match, so nothing is searched.
    if (nameWithoutExtension == null) return emptyFlow()

    // Hits are kept only when their bare name equals the last segment and they are a directory or
    // Python file, e.g. source ["a","b"] keeps a directory b or b.py.
    return fileSearchAPI.searchFiles(source, WorkspaceProvider.FileSearch.Type.FilesAndDirectories, configuration.searchEverywhereLimit)
      .takeUntilTimeout(configuration.searchEverywhereTimeout)
      .filter { fileSystemProviderSelect.nameWithoutExtension(it) == nameWithoutExtension }
      .filter { fileSystemProviderSelect.isDirectory(it) || languageProvider.language(it) == Language.python }
  }

  private suspend fun Path.resolveImportSourceFrom(source: List<String>): Path? {
    var dir = this

    // resolving first N steps of relative import path
    // ex: ".", "...", "....parts_here"
    val relativeDots = source.indexOfFirst { it != "." }.let { if (it < 0) source.size else it }

    // The start directory already stands for one dot, so each further dot climbs one level: [".",
    // ".", "x", "y"] gives relativeDots 2, one parent step, then x is entered and y resolved. With
    // no dots, repeat gets -1 and climbs nothing.
    repeat(relativeDots - 1) { dir = fileSystemProviderSelect.parent(dir) ?: return null }

    // "the rest of the part"
    for (name in source.drop(maxOf(relativeDots, 0)).dropLast(1)) {
      // A missing intermediate directory ends resolution with null.
      dir = fileSystemProviderSelect.fromRelativeString(dir, name) ?: return null
    }

    val last = source.last()

    return dir.resolveLastImportedSourceElement(last)
  }

  private suspend fun Path.resolveLastImportedSourceElement(last: String): Path? {
    val pkg = fileSystemProviderSelect.fromRelativeString(this, last)
    // A package directory is preferred over a same-named .py module; null is returned if neither
    // exists.
    if (fileSystemProviderSelect.isDirectory(pkg)) return pkg

    val module = fileSystemProviderSelect.fromRelativeString(this, "$last.py")
    if (fileSystemProviderSelect.isFile(module)) return module

    return null
  }
}
