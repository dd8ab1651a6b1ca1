/*
 * Assembles five Kotlin context collection strategies from shared collectors, extractors, scorers
 * and pickers, and legacyStrategy wraps each one in a legacy delegate. Paths come from the current
 * package collector, the imported path collector, the path distance collector, or an aggregate of
 * them, and each path collector is limited to the Kotlin language set. A PathContextCollector
 * turns every path into context through either the full file extractor or the declarations
 * extractor, and the declarations extractor tags its context with the KotlinDeclarations type.
 * Only the IoU strategy adds a scorer and its own pickers; the other four fall back to
 * legacyStrategy's defaults.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.ContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.picker.allContextPicker
import ai.grazie.code.features.common.completion.context.scorer.ContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinDeclarationsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinImportsProvider
import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.milliseconds

// The Kotlin strategies are the Java ones over Kotlin and Kotlin script files: the JVM path collectors and the
// declarations extractor are shared, the providers read Kotlin

private const val kotlinDeclarationsContextType = "KotlinDeclarations"

/**
 * This is the only strategy that sets walkDirsHierarchy on the package collector, and its
 * description ties that to nearby packages as well as the current one. Each path found yields its
 * whole text through FullFileExtractor. Of the configuration, only the current file length limit
 * reaches the strategy.
 */
fun <Path, Document> legacyKotlinPackageDistanceStrategy(
    languageProvider: LanguageProvider<Path>,
    filesystemSelectProvider: FileSystemProvider.Select<Path>,
    filesystemReadProvider: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchProvider: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: KotlinPackageDistanceStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = legacyStrategy(
    name = "PackageDistance",
    description = "Kotlin files from the current and nearby packages",
    contextCollector = PathContextCollector(
        JavaCurrentPackagePathCollector(
            languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, workspaceProvider,
            fileSearchProvider, packageProvider, packageCache, LanguageSet.Completion.Jet.kotlin, walkDirsHierarchy = true,
        ),
        FullFileExtractor(documentProvider),
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * Uses the same package search as PackageDistance, but without walkDirsHierarchy. Each path yields
 * the declarations its declarations provider returns, tagged KotlinDeclarations, instead of its
 * full text. The configuration's maxFiles and timeout are not used here.
 */
fun <Path, Document> legacyKotlinPackageDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    filesystemSelectProvider: FileSystemProvider.Select<Path>,
    filesystemReadProvider: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchProvider: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    packageProvider: KotlinPackageProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: KotlinPackageDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = legacyStrategy(
    name = "PackagePublicDeclarations",
    description = "Kotlin declarations from the current package",
    contextCollector = PathContextCollector(
        JavaCurrentPackagePathCollector(
            languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, workspaceProvider,
            fileSearchProvider, packageProvider, packageCache, LanguageSet.Completion.Jet.kotlin,
        ),
        JavaDeclarationsContextExtractor(declarationsProvider, kotlinDeclarationsContextType),
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * The imported path collector gets the package and imports providers, the package cache, both
 * plain and regex text search, and the collector configuration built from maxFiles and timeout.
 * Unlike the package collector, it takes no workspace provider. Every file it yields becomes
 * KotlinDeclarations context through the declarations extractor.
 */
fun <Path, Document> legacyKotlinImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    filesystemSelectProvider: FileSystemProvider.Select<Path>,
    filesystemReadProvider: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchProvider: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: KotlinImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = legacyStrategy(
    name = "ImportedDeclarations",
    description = "Kotlin declarations from files containing imported items",
    contextCollector = PathContextCollector(
        JavaImportedPathCollector(
            languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, textSearchProviderRegex,
            fileSearchProvider, packageProvider, importsProvider, packageCache, configuration.pathCollectorConfiguration,
            LanguageSet.Completion.Jet.kotlin,
        ),
        JavaDeclarationsContextExtractor(declarationsProvider, kotlinDeclarationsContextType),
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * The package collector comes first in the AggregatedPathCollector and the imported collector
 * second, matching the description's order. Both use the same package provider and package cache,
 * and declarations are extracted from every path either one yields.
 */
fun <Path, Document> legacyKotlinPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    filesystemSelectProvider: FileSystemProvider.Select<Path>,
    filesystemReadProvider: FileSystemProvider.Read<Path>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchProvider: WorkspaceProvider.FileSearch<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: KotlinPackageAndImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> = legacyStrategy(
    name = "PackagePublicAndImportedDeclarations",
    description = "PackagePublicDeclarations, then ImportedDeclarations",
    contextCollector = PathContextCollector(
        AggregatedPathCollector(
            listOf(
                JavaCurrentPackagePathCollector(
                    languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, workspaceProvider,
                    fileSearchProvider, packageProvider, packageCache, LanguageSet.Completion.Jet.kotlin,
                ),
                JavaImportedPathCollector(
                    languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, textSearchProviderRegex,
                    fileSearchProvider, packageProvider, importsProvider, packageCache, configuration.pathCollectorConfiguration,
                    LanguageSet.Completion.Jet.kotlin,
                ),
            ),
        ),
        JavaDeclarationsContextExtractor(declarationsProvider, kotlinDeclarationsContextType),
    ),
    workspaceProvider = workspaceProvider,
    documentProvider = documentProvider,
    configuration = configuration.commonStrategyConfiguration,
)

/**
 * This is the only strategy with a scorer and its own pickers. It collects declarations and full
 * files, scores them by the IoU of file lines through FileLinesIOUContextScorer, and then applies
 * two pickers. The metric picker works on FileLinesIOUKey with the threshold and the pre- and
 * post-sort limits, and ByContextTypePicker selects KotlinDeclarations context. Together they give
 * the description's result: the best full file by IoU if it reaches the threshold, then the
 * declarations.
 */
fun <Path, Document> legacyKotlinIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    filesystemSelectProvider: FileSystemProvider.Select<Path>,
    filesystemReadProvider: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProvider: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearchProvider: WorkspaceProvider.FileSearch<Path>,
    packageProvider: KotlinPackageProvider<Path>,
    importsProvider: KotlinImportsProvider<Path>,
    declarationsProvider: KotlinDeclarationsProvider<Path>,
    packageCache: SuspendableCache<String, List<Path>>,
    configuration: KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration,
): LegacyContextCollectionStrategy<Path> {
    // Holds the coroutines behind the two shared path collectors. Its context is empty, so those
    // coroutines run without a dispatcher of their own and fall back to the default one.
    val scope = CoroutineScope(EmptyCoroutineContext)
    // Package and imported paths feed both the declarations and the full files, so one run serves both
    val packagePaths = JavaCurrentPackagePathCollector(
        languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, workspaceProvider,
        fileSearchProvider, packageProvider, packageCache, LanguageSet.Completion.Jet.kotlin,
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)
    // Shared with the same start policy and Int.MAX_VALUE argument as packagePaths. Both context
    // collectors below subscribe to it, so the imported search, bounded by maxFiles and timeout,
    // serves the declarations and the full files alike.
    val importedPaths = JavaImportedPathCollector(
        languageProvider, filesystemSelectProvider, filesystemReadProvider, textSearchProvider, textSearchProviderRegex,
        fileSearchProvider, packageProvider, importsProvider, packageCache, configuration.importedPathCollectorConfiguration,
        LanguageSet.Completion.Jet.kotlin,
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)
    // Not shared, because only the full file collector uses it. It is bounded by the
    // configuration's file size limit and is listed first in that collector's aggregate.
    val nearbyPaths: PathCollector<Path> = PathDistancePathCollector(
        LanguageSet.Completion.Jet.kotlin, languageProvider, filesystemSelectProvider, filesystemReadProvider, workspaceProvider,
        configuration.pathDistanceCollectorConfiguration,
    )
    // The first PathContextCollector turns package and imported paths into declarations. The
    // second turns nearby, package and imported paths into full files, so the same package or
    // imported file can show up both as declarations and as a full file before the pickers run.
    // The IoU scorer gets the document provider.
    return legacyStrategy(
        name = "IouFileAndPackagePublicAndImportedDeclarations",
        description = "One best Kotlin file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations",
        contextCollector = AggregatedContextCollector(
            listOf(
                PathContextCollector(
                    AggregatedPathCollector(listOf(packagePaths, importedPaths)),
                    JavaDeclarationsContextExtractor(declarationsProvider, kotlinDeclarationsContextType),
                ),
                PathContextCollector(AggregatedPathCollector(listOf(nearbyPaths, packagePaths, importedPaths)), FullFileExtractor(documentProvider)),
            )
        ),
        contextScorers = listOf(FileLinesIOUContextScorer(documentProvider)),
        contextPickers = listOf(
            MetricFilteringSortingPicker(FileLinesIOUKey, configuration.iouThreshold, configuration.preSortLimit, configuration.postSortLimit),
            ByContextTypePicker(kotlinDeclarationsContextType),
        ),
        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
    )
}

/**
 * Wraps a ContextCollectionStrategy built from the given pieces in a
 * LegacyContextCollectionStrategyDelegate, with Int.MAX_VALUE as the pre-score limit and a soft
 * timeout of 300 ms. When no scorers or pickers are passed, nothing is scored and allContextPicker
 * is the only picker; the four simpler strategies rely on these defaults.
 */
private fun <Path> legacyStrategy(
    name: String,
    description: String,
    contextCollector: ContextCollector<Path>,
    contextScorers: List<ContextScorer<Path>> = emptyList(),
    contextPickers: List<ContextPicker> = listOf(allContextPicker()),
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    configuration: ContextCollectionStrategy.Configuration,
): LegacyContextCollectionStrategy<Path> = LegacyContextCollectionStrategyDelegate(
    name = name,
    description = description,
    strategy = ContextCollectionStrategy(contextCollector, contextScorers, contextPickers, workspaceProvider, documentProvider, configuration),
    preScoreLimit = Int.MAX_VALUE,
    softTimeout = 300.milliseconds,
)
