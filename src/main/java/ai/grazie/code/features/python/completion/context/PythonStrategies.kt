/*
 * Builds Python completion tasks and context-collection strategies over the local file system,
 * limited to one root directory. pythonContextCollectionStrategies creates one timeout and one
 * bounded search cache and hands both to the two strategy builders. This lets file lookups for an
 * imported qualified name be reused across the strategies. Each builder sets up its own workspace
 * and file search over the root, using the JVM document, language and file-system providers and
 * PSI-based Python providers. It then delegates to a same-named overload that takes every provider
 * explicitly.
 */
package ai.grazie.code.features.python.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.python.PythonAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.python.PythonAiOneLineCompletionTask
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.PythonImportedModulesAndPackagesStrategyConfiguration
import ai.grazie.code.features.python.completion.context.strategy.legacyPythonImportedModulesAndPackagesDeclarationsStrategy
import ai.grazie.code.features.python.completion.context.strategy.legacyPythonImportedModulesAndPackagesStrategy
import ai.grazie.code.features.python.completion.providers.PsiPythonDeclarationsProvider
import ai.grazie.code.features.python.completion.providers.PsiPythonImportsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.jvm.JVMFileSearch
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import java.io.File

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Returns two strategies in order: imported modules and packages first, then their declarations.
 * The declarations strategy uses default declaration options.
 */
fun pythonContextCollectionStrategies(root: File): List<LegacyContextCollectionStrategy<File>> {
  // Both strategies share the same timeout and search cache
  val searchEverywhereTimeout = 1.seconds
  // Holds at most 10_000 entries. Each entry maps an imported qualified name to the list of files
  // found for it.
  val searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<File>> =
    Caching.suspendable(capacity = 10_000)

  return listOf<LegacyContextCollectionStrategy<File>>(
    legacyPythonImportedModulesAndPackagesStrategy(
      root,
      searchEverywhereTimeout = searchEverywhereTimeout,
      searchCache = searchCache,
    ),
    legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
      root,
      searchEverywhereTimeout = searchEverywhereTimeout,
      declarationOptions = PythonDeclarationsProvider.DeclarationOptions(),
      searchCache = searchCache,
    )
  )
}

/**
 * Has the same name as the task class, so a call reads like a constructor call. The workspace
 * contains only root, and documents come from the JVM document provider.
 */
fun PythonAiOneLineCompletionTask(root: File, encoder: TextEncoder): PythonAiOneLineCompletionTask<File, File> =
  PythonAiOneLineCompletionTask<File, File>(
    documentProvider = JVMDocumentProvider,
    workspaceProvider = JVMWorkspaceProvider(setOf(root)),
    fileSystemProvider = JVMFileSystemProvider.Select,
    encoder = encoder,
  )

/**
 * Same wiring as the one-line task, but for multi-line completion. Each call creates a new
 * workspace provider for root.
 */
fun PythonAiMultiLineCompletionTask(root: File, encoder: TextEncoder): PythonAiMultiLineCompletionTask<File, File> =
  PythonAiMultiLineCompletionTask<File, File>(
    documentProvider = JVMDocumentProvider,
    workspaceProvider = JVMWorkspaceProvider(setOf(root)),
    fileSystemProvider = JVMFileSystemProvider.Select,
    encoder = encoder,
  )

/**
 * Each call builds its own workspace provider and file search. Two strategies made from the same
 * root share only what the caller passes in, such as searchCache.
 */
fun legacyPythonImportedModulesAndPackagesStrategy(
  root: File,
  searchEverywhereTimeout: Duration,
  searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<File>>
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root))
  // File search selects and reads files through the JVM file-system providers, within the
  // root-only workspace.
  val fileSearchProvider = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

  // The named arguments here match only the overload that takes explicit providers, so that
  // overload is called. Imports are read with the PSI Python imports provider.
  return legacyPythonImportedModulesAndPackagesStrategy(
    languageProvider = JVMLanguageProvider,
    fileSystemProviderSelect = JVMFileSystemProvider.Select,
    fileSystemProviderRead = JVMFileSystemProvider.Read,
    documentProvider = JVMDocumentProvider,
    workspaceProvider = workspaceProvider,
    importsProvider = PsiPythonImportsProvider(JVMDocumentProvider),
    fileSearchAPI = fileSearchProvider,
    searchCache = searchCache,
    configuration = PythonImportedModulesAndPackagesStrategyConfiguration(
      searchEverywhereTimeout = searchEverywhereTimeout
    ),
  )
}

/**
 * Like the modules-and-packages builder, but it also takes declaration options. It adds a PSI
 * declarations provider so that declarations from imported modules can be collected.
 */
fun legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
  root: File,
  searchEverywhereTimeout: Duration,
  declarationOptions: PythonDeclarationsProvider.DeclarationOptions,
  searchCache: SuspendableCache<PythonImportsProvider.ImportedQualifiedName, List<File>>
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root))
  val fileSearchProvider = JVMFileSearch(workspaceProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

  return legacyPythonImportedModulesAndPackagesDeclarationsStrategy(
    languageProvider = JVMLanguageProvider,
    fileSystemProviderSelect = JVMFileSystemProvider.Select,
    fileSystemProviderRead = JVMFileSystemProvider.Read,
    documentProvider = JVMDocumentProvider,
    workspaceProvider = workspaceProvider,
    importsProvider = PsiPythonImportsProvider(JVMDocumentProvider),
    declarationsProvider = PsiPythonDeclarationsProvider(JVMDocumentProvider),
    fileSearchAPI = fileSearchProvider,
    searchCache = searchCache,
    configuration = PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(
      searchEverywhereTimeout = searchEverywhereTimeout,
      declarationOptions = declarationOptions
    ),
  )
}
