/*
 * Builds Kotlin completion tasks and five context-collection strategies for a project rooted at
 * one directory, all backed by the JVM file-system, document and search providers.
 * kotlinContextCollectionStrategies creates one package cache and populates it. It then hands that
 * same cache, along with a shared file limit and timeout, to each per-strategy builder. Each
 * builder creates its own workspace provider using kotlinDirsToIgnore, layers text and file search
 * on it, and forwards everything by named arguments to the same-named builder in the strategy
 * package. The completion-task factories create their workspace provider without an ignore
 * pattern.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.completion.tasks.kotlin.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageDeclarationsStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDeclarationsStrategy
import ai.grazie.code.features.kotlin.completion.context.strategy.KotlinPackageDistanceStrategyConfiguration
import ai.grazie.code.features.kotlin.completion.context.strategy.legacyKotlinPackageDistanceStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.JVMTextSearchProvider
import ai.grazie.code.insight.jvm.JVMFileSearch
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache

import java.io.File

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * JVMWorkspaceProvider matches the pattern against whole directory names, so only directories
 * named "build" are hidden from context search.
 */
val kotlinDirsToIgnore = "build".toRegex()

/**
 * Returns the strategies in a fixed order: package distance, package declarations, imported
 * declarations, package plus imported, then the Iou variant. Any caller that picks a strategy by
 * position relies on this order.
 */
fun kotlinContextCollectionStrategies(
  root: File,
  indexPath: File?,
): List<LegacyContextCollectionStrategy<File>> {
  // Becomes maxFiles in every strategy configuration built below.
  val searchEverywhereLimit = 50
  // Becomes the timeout of every strategy configuration. Because both values are shared, changing
  // either one changes all five strategies at once.
  val searchEverywhereTimeout = 1.seconds
  // Shared package index, filled once up front for all strategies
  val packageCache = Caching.suspendable<String, List<File>>(100_000).apply {
    // populate is called on the cache inside apply, before the list below is built, so every
    // strategy receives the cache only after this call returns. indexPath is forwarded unchanged,
    // including when it is null.
    KotlinPackageIndexBuilder.populate(this, root, indexPath)
  }

  // Every builder receives the same packageCache object, so whatever one strategy stores there is
  // visible to the others. Workspace and search providers, by contrast, are created separately
  // inside each builder.
  return listOf(
    legacyKotlinPackageDistanceStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
    legacyKotlinPackageDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
    legacyKotlinImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
    legacyKotlinPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
    legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
  )
}

/**
 * The factory shares the task class's name, so callers can write
 * KotlinAiOneLineCompletionTask(root, encoder). The inner call resolves to the class constructor
 * because its named arguments match that signature, not this one. No ignore pattern is passed to
 * the workspace provider here.
 */
fun KotlinAiOneLineCompletionTask(
  root: File,
  encoder: TextEncoder,
): KotlinAiOneLineCompletionTask<File, File> = KotlinAiOneLineCompletionTask(
  documentProvider = JVMDocumentProvider,
  workspaceProvider = JVMWorkspaceProvider(setOf(root)),
  filesystemProvider = JVMFileSystemProvider.Select,
  encoder = encoder,
)

/**
 * Wired the same way as the one-line factory; only the task type that is constructed differs.
 */
fun KotlinAiMultiLineCompletionTask(
  root: File,
  encoder: TextEncoder,
): KotlinAiMultiLineCompletionTask<File, File> = KotlinAiMultiLineCompletionTask(
  documentProvider = JVMDocumentProvider,
  workspaceProvider = JVMWorkspaceProvider(setOf(root)),
  filesystemProvider = JVMFileSystemProvider.Select,
  encoder = encoder,
)

/**
 * Creates a workspace scoped to root with the kotlinDirsToIgnore pattern. The plain text search
 * and the file search are then built over that same workspace instance.
 */
fun legacyKotlinPackageDistanceStrategy(
  root: File,
  searchEverywhereLimit: Int,
  searchEverywhereTimeout: Duration,
  packageCache: SuspendableCache<String, List<File>>,
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root), kotlinDirsToIgnore)
  val textSearchProvider = JVMTextSearchProvider.Plain(workspaceProvider)
  val fileSearchProvider = JVMFileSearch(
    workspaceProvider = workspaceProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
  )

  // Resolves to the imported builder rather than this function, because named arguments such as
  // languageProvider exist only in that signature, so this is not a recursive call. This variant
  // receives a package provider but no declarations or imports provider.
  return legacyKotlinPackageDistanceStrategy(
    languageProvider = JVMLanguageProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
    documentProvider = JVMDocumentProvider,
    textSearchProvider = textSearchProvider,
    workspaceProvider = workspaceProvider,
    fileSearchProvider = fileSearchProvider,
    packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
    packageCache = packageCache,
    configuration = KotlinPackageDistanceStrategyConfiguration(
      maxFiles = searchEverywhereLimit,
      timeout = searchEverywhereTimeout,
    ),
  )
}

/**
 * Builds the same workspace, plain text search and file search as the package-distance builder,
 * and additionally supplies a declarations provider.
 */
fun legacyKotlinPackageDeclarationsStrategy(
  root: File,
  searchEverywhereLimit: Int,
  searchEverywhereTimeout: Duration,
  packageCache: SuspendableCache<String, List<File>>,
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root), kotlinDirsToIgnore)
  val textSearchProvider = JVMTextSearchProvider.Plain(workspaceProvider)
  val fileSearchProvider = JVMFileSearch(
    workspaceProvider = workspaceProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
  )

  // Kotlin matches these arguments by name, so their order differing from the previous builder has
  // no effect. maxFiles and timeout come from the shared limit and timeout.
  return legacyKotlinPackageDeclarationsStrategy(
    languageProvider = JVMLanguageProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
    textSearchProvider = textSearchProvider,
    workspaceProvider = workspaceProvider,
    fileSearchProvider = fileSearchProvider,
    documentProvider = JVMDocumentProvider,
    packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
    declarationsProvider = PsiKotlinDeclarationsProvider(JVMDocumentProvider),
    packageCache = packageCache,
    configuration = KotlinPackageDeclarationsStrategyConfiguration(
      maxFiles = searchEverywhereLimit,
      timeout = searchEverywhereTimeout
    ),
  )
}

/**
 * Adds a regex text search alongside the plain one, both over the same workspace. It also passes
 * an imports provider, which the package-only builders do not receive.
 */
fun legacyKotlinImportedDeclarationsStrategy(
  root: File,
  searchEverywhereLimit: Int,
  searchEverywhereTimeout: Duration,
  packageCache: SuspendableCache<String, List<File>>,
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root), kotlinDirsToIgnore)
  val textSearchProvider = JVMTextSearchProvider.Plain(workspaceProvider)
  val textSearchProviderRegex = JVMTextSearchProvider.Regex(workspaceProvider)
  val fileSearchProvider = JVMFileSearch(
    workspaceProvider = workspaceProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
  )

  // Each call creates fresh package, imports and declarations providers, all reading through
  // JVMDocumentProvider. None of these instances are shared with other strategies.
  return legacyKotlinImportedDeclarationsStrategy(
    languageProvider = JVMLanguageProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
    textSearchProvider = textSearchProvider,
    textSearchProviderRegex = textSearchProviderRegex,
    workspaceProvider = workspaceProvider,
    fileSearchProvider = fileSearchProvider,
    documentProvider = JVMDocumentProvider,
    packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
    importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
    declarationsProvider = PsiKotlinDeclarationsProvider(documentProvider = JVMDocumentProvider),
    packageCache = packageCache,
    configuration = KotlinImportedDeclarationsStrategyConfiguration(
      maxFiles = searchEverywhereLimit,
      timeout = searchEverywhereTimeout
    ),
  )
}

/**
 * Takes the same provider set as the imported-declarations builder; only the configuration type
 * and the target builder differ.
 */
fun legacyKotlinPackageAndImportedDeclarationsStrategy(
  root: File,
  searchEverywhereLimit: Int,
  searchEverywhereTimeout: Duration,
  packageCache: SuspendableCache<String, List<File>>,
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root), kotlinDirsToIgnore)
  val textSearchProvider = JVMTextSearchProvider.Plain(workspaceProvider)
  val textSearchProviderRegex = JVMTextSearchProvider.Regex(workspaceProvider)
  val fileSearchProvider = JVMFileSearch(
    workspaceProvider = workspaceProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
  )

  // Resolves to the imported builder through its named arguments, just as the other builders in
  // this file do.
  return legacyKotlinPackageAndImportedDeclarationsStrategy(
    languageProvider = JVMLanguageProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
    textSearchProvider = textSearchProvider,
    textSearchProviderRegex = textSearchProviderRegex,
    workspaceProvider = workspaceProvider,
    fileSearchProvider = fileSearchProvider,
    documentProvider = JVMDocumentProvider,
    packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
    importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
    declarationsProvider = PsiKotlinDeclarationsProvider(documentProvider = JVMDocumentProvider),
    packageCache = packageCache,
    configuration = KotlinPackageAndImportedDeclarationsStrategyConfiguration(
      maxFiles = searchEverywhereLimit,
      timeout = searchEverywhereTimeout,
    ),
  )
}

/**
 * Sets up the same workspace, plain and regex text search, and file search as the two previous
 * builders.
 */
fun legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
  root: File,
  searchEverywhereLimit: Int,
  searchEverywhereTimeout: Duration,
  packageCache: SuspendableCache<String, List<File>>,
): LegacyContextCollectionStrategy<File> {
  val workspaceProvider = JVMWorkspaceProvider(setOf(root), kotlinDirsToIgnore)
  val textSearchProvider = JVMTextSearchProvider.Plain(workspaceProvider)
  val textSearchProviderRegex = JVMTextSearchProvider.Regex(workspaceProvider)
  val fileSearchProvider = JVMFileSearch(
    workspaceProvider = workspaceProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
  )

  // Passes the full provider set (package, imports and declarations) plus the shared cache. The
  // configuration again reuses the shared limit and timeout as maxFiles and timeout.
  return legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider = JVMLanguageProvider,
    filesystemSelectProvider = JVMFileSystemProvider.Select,
    filesystemReadProvider = JVMFileSystemProvider.Read,
    documentProvider = JVMDocumentProvider,
    textSearchProvider = textSearchProvider,
    textSearchProviderRegex = textSearchProviderRegex,
    workspaceProvider = workspaceProvider,
    fileSearchProvider = fileSearchProvider,
    packageProvider = RegexKotlinPackageProvider(JVMDocumentProvider),
    importsProvider = RegexKotlinImportsProvider(JVMDocumentProvider),
    declarationsProvider = PsiKotlinDeclarationsProvider(documentProvider = JVMDocumentProvider),
    packageCache = packageCache,
    configuration = KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
      maxFiles = searchEverywhereLimit,
      timeout = searchEverywhereTimeout
    ),
  )
}
