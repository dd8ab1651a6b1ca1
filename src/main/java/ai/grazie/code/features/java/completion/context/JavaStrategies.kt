/*
 * Builds Java code-completion helpers rooted at one directory: a one-line completion task and five
 * legacy context-collection strategies. javaContextCollectionStrategies makes one package cache,
 * fills it through JavaPackageIndexBuilder, and hands it to five builder functions. Each builder
 * makes its own workspace, text search and file search over the root, then forwards them by name
 * to the matching strategy overload. Only the package cache, the JVMDocumentProvider value and the
 * JVMFileSystemProvider selectors are shared; workspaces and search providers are separate per
 * strategy. The cache must be populated before the strategies are returned, so they start with the
 * index in place.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.completion.tasks.java.JavaAiOneLineCompletionTask
import ai.grazie.code.features.java.completion.JavaPackageIndexBuilder
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.features.java.completion.context.strategy.JavaImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageAndImportedDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageAndImportedDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageDeclarationsStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageDeclarationsStrategy
import ai.grazie.code.features.java.completion.context.strategy.JavaPackageDistanceStrategyConfiguration
import ai.grazie.code.features.java.completion.context.strategy.legacyJavaPackageDistanceStrategy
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
 * Passed as the second argument to every JVMWorkspaceProvider made by the strategy builders below,
 * but not to the one in JavaAiOneLineCompletionTask, so only the strategies' workspaces get this
 * pattern.
 */
val javaDirsToIgnore = "build".toRegex()

/**
 * Factory function named after the class it returns, so callers write it like a constructor. Both
 * type parameters are fixed to File to match the JVM providers passed in.
 */
fun JavaAiOneLineCompletionTask(root: File, encoder: TextEncoder): JavaAiOneLineCompletionTask<File, File> {
    // This workspace gets no ignore pattern, unlike the strategy workspaces, and covers just the
    // single given root.
    val workspace = JVMWorkspaceProvider(setOf(root))
    return JavaAiOneLineCompletionTask(JVMDocumentProvider, workspace, JVMFileSystemProvider.Select, encoder)
}

/**
 * Returns the strategies in a fixed order: package distance, package declarations, imported
 * declarations, package plus imported, and IOU file plus package plus imported. Only the last
 * three receive the search-everywhere limit and timeout. A null packageIndexPath is passed
 * straight to JavaPackageIndexBuilder.populate, which decides how to handle it.
 */
fun javaContextCollectionStrategies(root: File, packageIndexPath: File?): List<LegacyContextCollectionStrategy<File>> {
    // Limit of 50 and timeout of 1 second go into the configuration objects of the three
    // import-based strategies only.
    val searchEverywhereLimit = 50
    val searchEverywhereTimeout = 1.seconds
    // One cache, keyed by String with lists of File, shared by all five strategies, so what one
    // strategy caches can be read by the others. The 100000 is the argument given to
    // Caching.suspendable.
    val packageCache = Caching.suspendable<String, List<File>>(100000)

    // Runs before any strategy is built, so every strategy gets the cache already filled from root
    // and the optional index file.
    JavaPackageIndexBuilder.populate(packageCache, root, packageIndexPath)

    return listOf(
        legacyJavaPackageDistanceStrategy(root, packageCache),
        legacyJavaPackageDeclarationsStrategy(root, packageCache),
        legacyJavaImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
        legacyJavaPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
        legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(root, searchEverywhereLimit, searchEverywhereTimeout, packageCache),
    )
}

/**
 * Package-distance strategy: the only builder that passes no declarations or imports provider, and
 * it uses a default-constructed configuration.
 */
fun legacyJavaPackageDistanceStrategy(root: File, packageCache: SuspendableCache<String, List<File>>): LegacyContextCollectionStrategy<File> {
    val workspace = JVMWorkspaceProvider(setOf(root), javaDirsToIgnore)
    val plainTextSearch = JVMTextSearchProvider.Plain(workspace)
    // File search reads through the same workspace, so it skips whatever the workspace's ignore
    // pattern excludes.
    val fileSearch = JVMFileSearch(workspace, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    // The named arguments make this call resolve to the imported overload with the same name
    // rather than recurse into this two-parameter function. The other four builders rely on the
    // same overload resolution.
    return legacyJavaPackageDistanceStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProviderSelect = JVMFileSystemProvider.Select,
        fileSystemProviderRead = JVMFileSystemProvider.Read,
        textSearchProviderPlain = plainTextSearch,
        workspaceProvider = workspace,
        fileSearch = fileSearch,
        documentProvider = JVMDocumentProvider,
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        packageCache = packageCache,
        configuration = JavaPackageDistanceStrategyConfiguration(),
    )
}

/**
 * Adds a PSI-based declarations provider to the package-distance setup. The configuration is still
 * default-constructed, so no search limit or timeout applies.
 */
fun legacyJavaPackageDeclarationsStrategy(root: File, packageCache: SuspendableCache<String, List<File>>): LegacyContextCollectionStrategy<File> {
    val workspace = JVMWorkspaceProvider(setOf(root), javaDirsToIgnore)
    val plainTextSearch = JVMTextSearchProvider.Plain(workspace)
    val fileSearch = JVMFileSearch(workspace, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    return legacyJavaPackageDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProviderSelect = JVMFileSystemProvider.Select,
        fileSystemProviderRead = JVMFileSystemProvider.Read,
        textSearchProviderPlain = plainTextSearch,
        workspaceProvider = workspace,
        fileSearch = fileSearch,
        documentProvider = JVMDocumentProvider,
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        packageCache = packageCache,
        configuration = JavaPackageDeclarationsStrategyConfiguration(),
    )
}

/**
 * First import-based builder: it adds a regex text search and a regex imports provider, and puts
 * the caller's limit and timeout into its configuration.
 */
fun legacyJavaImportedDeclarationsStrategy(root: File, searchEverywhereLimit: Int, searchEverywhereTimeout: Duration, packageCache: SuspendableCache<String, List<File>>): LegacyContextCollectionStrategy<File> {
    val workspace = JVMWorkspaceProvider(setOf(root), javaDirsToIgnore)
    val plainTextSearch = JVMTextSearchProvider.Plain(workspace)
    // A regex search over the same workspace, created alongside the plain search. Both are passed
    // on so the strategy can use either.
    val regexTextSearch = JVMTextSearchProvider.Regex(workspace)
    val fileSearch = JVMFileSearch(workspace, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    return legacyJavaImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProviderSelect = JVMFileSystemProvider.Select,
        fileSystemProviderRead = JVMFileSystemProvider.Read,
        workspaceProvider = workspace,
        documentProvider = JVMDocumentProvider,
        textSearchProviderPlain = plainTextSearch,
        textSearchProviderRegex = regexTextSearch,
        fileSearch = fileSearch,
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        configuration = JavaImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * Receives the same providers as the imported-declarations builder; it differs only in the
 * strategy overload it calls and in its configuration type.
 */
fun legacyJavaPackageAndImportedDeclarationsStrategy(root: File, searchEverywhereLimit: Int, searchEverywhereTimeout: Duration, packageCache: SuspendableCache<String, List<File>>): LegacyContextCollectionStrategy<File> {
    val workspace = JVMWorkspaceProvider(setOf(root), javaDirsToIgnore)
    val plainTextSearch = JVMTextSearchProvider.Plain(workspace)
    val regexTextSearch = JVMTextSearchProvider.Regex(workspace)
    val fileSearch = JVMFileSearch(workspace, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    return legacyJavaPackageAndImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProviderSelect = JVMFileSystemProvider.Select,
        fileSystemProviderRead = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        textSearchProviderPlain = plainTextSearch,
        textSearchProviderRegex = regexTextSearch,
        workspaceProvider = workspace,
        fileSearch = fileSearch,
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        configuration = JavaPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}

/**
 * Receives the same set of providers as the two builders above; the configuration type and target
 * overload are the only differences.
 */
fun legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(root: File, searchEverywhereLimit: Int, searchEverywhereTimeout: Duration, packageCache: SuspendableCache<String, List<File>>): LegacyContextCollectionStrategy<File> {
    val workspace = JVMWorkspaceProvider(setOf(root), javaDirsToIgnore)
    val plainTextSearch = JVMTextSearchProvider.Plain(workspace)
    val regexTextSearch = JVMTextSearchProvider.Regex(workspace)
    val fileSearch = JVMFileSearch(workspace, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read)

    return legacyJavaIouFileAndPackageAndImportedDeclarationsStrategy(
        languageProvider = JVMLanguageProvider,
        fileSystemProviderSelect = JVMFileSystemProvider.Select,
        fileSystemProviderRead = JVMFileSystemProvider.Read,
        documentProvider = JVMDocumentProvider,
        textSearchProviderPlain = plainTextSearch,
        textSearchProviderRegex = regexTextSearch,
        workspaceProvider = workspace,
        fileSearch = fileSearch,
        declarationsProvider = PsiJavaDeclarationsProvider(JVMDocumentProvider),
        packageProvider = RegexJavaPackageProvider(JVMDocumentProvider),
        importsProvider = RegexJavaImportsProvider(JVMDocumentProvider),
        packageCache = packageCache,
        configuration = JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout,
        ),
    )
}
