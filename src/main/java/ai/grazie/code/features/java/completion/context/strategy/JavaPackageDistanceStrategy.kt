/*
 * Builds a strategy that gathers Java files for completion context by how close their packages
 * are. JavaPackageDistancePathCollector picks candidate paths using the file, search and workspace
 * providers, a package provider and a cache keyed by string. PathContextCollector pairs those
 * paths with FullFileExtractor, which reads each picked file whole. ContextCollectionStrategy then
 * wraps that collector, and the legacy variant puts the same strategy inside a named delegate.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.path.JavaPackageDistancePathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Kotlin evaluates default arguments on every call, so each call that omits packageProvider or
 * packageCache gets a fresh RegexJavaPackageProvider over documentProvider and a new cache. Pass
 * one cache explicitly to share package lookups across strategies.
 */
public fun <Path, Document> javaPackageDistanceStrategy(
  languageProvider: LanguageProvider<Path>,
  fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  fileSystemProviderRead: FileSystemProvider.Read<Path>,
  documentProvider: DocumentProvider<Path, Document>,
  textSearchProviderPlain: TextSearchProvider.Plain<Path>,
  workspaceProvider: WorkspaceProvider<Path>,
  fileSearch: WorkspaceProvider.FileSearch<Path>,
  packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
  packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
  configuration: JavaPackageDistanceStrategyConfiguration
): ContextCollectionStrategy<Path> {
  // The collector receives all seven providers from the parameter list in this order, followed by
  // the package provider and the cache.
  val collector = JavaPackageDistancePathCollector(
    languageProvider,
    fileSystemProviderSelect,
    fileSystemProviderRead,
    textSearchProviderPlain,
    workspaceProvider,
    fileSearch,
    packageProvider,
    packageCache,
  )

  // FullFileExtractor reads documents through the same documentProvider that the regex package
  // provider uses by default.
  val contextCollector = PathContextCollector(
    collector,
    FullFileExtractor(documentProvider),
  )

  // Passes an empty list as the second argument and a list holding only allContextPicker as the
  // third, with the common settings taken from configuration.
  return ContextCollectionStrategy(
    contextCollector,
    emptyList(),
    listOf(allContextPicker()),
    workspaceProvider,
    documentProvider,
    configuration.commonStrategyConfiguration,
  )
}

/**
 * Delegates every provider, the package provider, the cache and the configuration to
 * javaPackageDistanceStrategy unchanged. Only preScoreLimit, which defaults to Int.MAX_VALUE, and
 * softTimeout, which defaults to 300 ms, go to the delegate alongside its "PackageDistance" name
 * and description.
 */
public fun <Path, Document> legacyJavaPackageDistanceStrategy(
  languageProvider: LanguageProvider<Path>,
  fileSystemProviderSelect: FileSystemProvider.Select<Path>,
  fileSystemProviderRead: FileSystemProvider.Read<Path>,
  documentProvider: DocumentProvider<Path, Document>,
  textSearchProviderPlain: TextSearchProvider.Plain<Path>,
  workspaceProvider: WorkspaceProvider<Path>,
  fileSearch: WorkspaceProvider.FileSearch<Path>,
  packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
  packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
  preScoreLimit: Int = Int.MAX_VALUE,
  softTimeout: Duration = 300.milliseconds,
  configuration: JavaPackageDistanceStrategyConfiguration
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
  "PackageDistance",
  "Java files from the current and nearby packages",
  javaPackageDistanceStrategy(
    languageProvider = languageProvider,
    fileSystemProviderSelect = fileSystemProviderSelect,
    fileSystemProviderRead = fileSystemProviderRead,
    documentProvider = documentProvider,
    textSearchProviderPlain = textSearchProviderPlain,
    workspaceProvider = workspaceProvider,
    fileSearch = fileSearch,
    packageProvider = packageProvider,
    packageCache = packageCache,
    configuration = configuration,
  ),
  preScoreLimit,
  softTimeout,
)
