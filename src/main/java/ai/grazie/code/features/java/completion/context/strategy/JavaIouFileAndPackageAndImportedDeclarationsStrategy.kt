/*
 * Builds a Java code-completion context strategy from three path sources: files near the current
 * one, files in the current package and files reached through imports. The package and import
 * sources are each built once and shared. Both feed two collectors: one extracts declarations, the
 * other extracts whole files, and the whole-file collector also reads the nearby paths. Gathered
 * contexts are scored by a file-lines IoU scorer and then passed through an IoU metric picker and
 * a declarations-type picker. The legacy function forwards its shared arguments to the main one
 * and wraps the result with a name, a description, a pre-score limit and a soft timeout; it has no
 * scope parameter, so the wrapped strategy always uses the default
 * CoroutineScope(EmptyCoroutineContext).
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.collector.AggregatedContextCollector
import ai.grazie.code.features.common.completion.context.collector.PathContextCollector
import ai.grazie.code.features.common.completion.context.extractor.FullFileExtractor
import ai.grazie.code.features.common.completion.context.path.AggregatedPathCollector
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.path.PathDistancePathCollector
import ai.grazie.code.features.common.completion.context.path.shareIn
import ai.grazie.code.features.common.completion.context.picker.ByContextTypePicker
import ai.grazie.code.features.common.completion.context.picker.ContextPicker
import ai.grazie.code.features.common.completion.context.picker.MetricFilteringSortingPicker
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUContextScorer
import ai.grazie.code.features.common.completion.context.scorer.FileLinesIOUKey
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategyDelegate
import ai.grazie.code.features.java.completion.context.extractor.JavaDeclarationsContextExtractor
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted

/**
 * Collects declarations from the current package and imported files, plus full files from nearby,
 * package and imported paths, then picks files by IoU metric and declarations by context type.
 */
@Suppress("DuplicatedCode")
fun <Path : Any, Document> javaIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,

    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),

    scope: CoroutineScope = CoroutineScope(EmptyCoroutineContext),

    configuration: JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration,
): ContextCollectionStrategy<Path> {
    // Nearby paths query only the Java completion language set and are tuned by
    // pathDistanceCollectorConfiguration. They are not shared like the other two sources, because
    // only the whole-file collector below reads them, so nearby files can yield full files but
    // never declarations.
    val nearbyPaths = PathDistancePathCollector(
        queriedLanguages = LanguageSet.Completion.Jet.java,
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        workspaceProvider = workspaceProvider,

        configuration = configuration.pathDistanceCollectorConfiguration,
    )
    // Package and imported paths are shared, since both collectors below use them
    val packagePaths = JavaCurrentPackagePathCollector(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        textSearchProviderPlain = textSearchProviderPlain,
        workspaceProvider = workspaceProvider,
        fileSearch = fileSearch,

        packageProvider = packageProvider,
        packageCache = packageCache,
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)

    // Unlike the package source, the import source also takes the regex text search and the
    // imports provider, and it gets its own configuration block. Both sources get the same
    // packageCache instance, so package-to-paths entries stored by one can be reused by the other.
    // The two shareIn calls receive the same scope, WhileSubscribed start and Int.MAX_VALUE
    // argument.
    val importedPaths = JavaImportedPathCollector(
        languageProvider = languageProvider,
        fileSystemProviderSelect = fileSystemProviderSelect,
        fileSystemProviderRead = fileSystemProviderRead,
        textSearchProviderPlain = textSearchProviderPlain,
        textSearchProviderRegex = textSearchProviderRegex,
        fileSearch = fileSearch,

        packageProvider = packageProvider,
        importsProvider = importsProvider,
        packageCache = packageCache,

        configuration = configuration.importedPathCollectorConfiguration,
    ).shareIn(scope, SharingStarted.WhileSubscribed(), Int.MAX_VALUE)

    // There are two path-to-context pipelines, whose outputs are aggregated. The first turns
    // package and imported paths into Java declarations. The second turns nearby, package and
    // imported paths into full-file contexts, so a file in the current package or an imported one
    // can produce both a declarations context and a full-file context. A path that comes only from
    // the nearby source yields only a full-file context.
    val collector = AggregatedContextCollector(
        listOf(
            PathContextCollector(
                pathCollector = AggregatedPathCollector(
                    listOf(
                        packagePaths,
                        importedPaths,
                    )
                ),
                contextExtractor = JavaDeclarationsContextExtractor(declarationsProvider),
            ),
            PathContextCollector(
                pathCollector = AggregatedPathCollector(
                    listOf(
                        nearbyPaths,
                        packagePaths,
                        importedPaths,
                    )
                ),
                contextExtractor = FullFileExtractor(documentProvider),
            )
        )
    )

    // This is the only scorer in the list. The first picker below filters on FileLinesIOUKey, the
    // key imported alongside this scorer, so a change here must keep that metric available to the
    // picker.
    val scorers = listOf(
        FileLinesIOUContextScorer(documentProvider),
    )

    // Pickers are passed in this order. The metric picker applies the configured IoU threshold,
    // preSortLimit and postSortLimit to FileLinesIOUKey values. The type picker selects contexts
    // whose type equals JavaDeclarationsContextExtractor.contextType, the type of the first
    // collector's output. Full-file contexts are therefore handled by the IoU picker, while
    // declarations are matched by type.
    val pickers = listOf<ContextPicker>(
        MetricFilteringSortingPicker(
            metricKey = FileLinesIOUKey,
            threshold = configuration.iouThreshold,
            preSortLimit = configuration.preSortLimit,
            postSortLimit = configuration.postSortLimit,
        ),
        ByContextTypePicker(JavaDeclarationsContextExtractor.contextType)
    )

    // Common settings such as limits shared by all strategies come from
    // commonStrategyConfiguration, not from the fields used above.
    return ContextCollectionStrategy(
        contextCollector = collector,
        contextScorers = scorers,
        contextPickers = pickers,

        workspaceProvider = workspaceProvider,
        documentProvider = documentProvider,
        configuration = configuration.commonStrategyConfiguration,
    )
}

// Wraps [javaIouFileAndPackageAndImportedDeclarationsStrategy] as a legacy strategy
@Suppress("DuplicatedCode")
fun <Path : Any, Document> legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    textSearchProviderRegex: TextSearchProvider.Regex<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSearch: WorkspaceProvider.FileSearch<Path>,

    declarationsProvider: JavaDeclarationsProvider<Path>,
    packageProvider: JavaPackageProvider<Path> = RegexJavaPackageProvider(documentProvider),
    importsProvider: JavaImportsProvider<Path> = RegexJavaImportsProvider(documentProvider),
    packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60_000),

    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,

    configuration: JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration,

    ): LegacyContextCollectionStrategy<Path> =
    LegacyContextCollectionStrategyDelegate(
        name = "IouFileAndPackagePublicAndImportedDeclarations",
        description = "One best Java file by IoU metric if its IoU is greater or equal than a configurable threshold, then as by PackagePublicAndImportedDeclarations",
        strategy = javaIouFileAndPackageAndImportedDeclarationsStrategy(
            languageProvider = languageProvider,
            fileSystemProviderSelect = fileSystemProviderSelect,
            fileSystemProviderRead = fileSystemProviderRead,
            documentProvider = documentProvider,
            textSearchProviderPlain = textSearchProviderPlain,
            textSearchProviderRegex = textSearchProviderRegex,
            workspaceProvider = workspaceProvider,
            fileSearch = fileSearch,
            declarationsProvider = declarationsProvider,
            packageProvider = packageProvider,
            importsProvider = importsProvider,
            packageCache = packageCache,

            configuration = configuration,
        ),
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
