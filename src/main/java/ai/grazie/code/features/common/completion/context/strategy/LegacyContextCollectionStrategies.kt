/*
 * Builds legacy context-collection strategies for code completion. Each public factory looks up
 * its own entry in a shared configuration map through effectiveConfiguration, passes the result
 * and its providers to the matching underlying strategy builder, and wraps that strategy in
 * LegacyContextCollectionStrategyDelegate with a fixed name, a description, a pre-score limit and
 * a soft timeout. A missing or mistyped configuration entry never throws; it prints a warning to
 * standard error and uses the factory's default. The contexts extension turns any resulting
 * strategy into a Flow of collected contexts for one path and offset.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.activity.model.EditorActivityProvider
import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Returns a cold flow, so nothing is collected until a caller collects it, and each new collection
 * runs emitContexts again for the same path and offset.
 */
public fun <Path : Any> LegacyContextCollectionStrategy<Path>.contexts(
    path: Path,
    offset: Int,
): Flow<CollectedContext<Path>> = flow {
    // Runs inside the flow builder with the flow's collector in scope, so whatever emitContexts
    // emits goes straight to the current collector.
    emitContexts(path, offset)
}

// Returns the configuration stored under [name], falling back to [defaultValue] when it is missing or of the wrong type.
private inline fun <reified T : Any> Map<String, Any?>.effectiveConfiguration(name: String, defaultValue: T): T =
    when (val entry = get(name)) {
        // Covers both an absent key and a key explicitly mapped to null, so a map holding "File"
        // to null still logs the missing-configuration warning.
        null -> defaultValue.also { System.err.println("WARNING: No configuration for $name, using default") }
        // Checks the stored value against the reified class of the default, so putting a plain Map
        // under "TFIDF" logs this warning and yields a default TFIDFStrategyConfiguration.
        !is T -> defaultValue.also {
            System.err.println("WARNING: Configuration for $name is not a ${T::class.simpleName}, using default")
        }

        else -> entry
    }

/**
 * Unlike the other factories, this one takes no providers and no limit or timeout arguments, and
 * it fixes preScoreLimit at 0 and softTimeout at zero.
 */
public fun <Path : Any> legacyFileStrategy(
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // Only the "File" key is read, so entries meant for other strategies can share the same map.
    val configuration = configurations.effectiveConfiguration("File", defaultValue = FileStrategyConfiguration())
    val strategy = fileStrategy<Path>(configuration)
    return LegacyContextCollectionStrategyDelegate(
        name = "File",
        description = "Current file",
        strategy = strategy,
        preScoreLimit = 0,
        softTimeout = Duration.ZERO,
    )
}

/**
 * Unless callers pass other values, preScoreLimit is Int.MAX_VALUE and softTimeout is 300 ms, the
 * same defaults used by the factories below.
 */
public fun <Path : Any, Document> legacyDirectoryStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val configuration =
        configurations.effectiveConfiguration("Directory", defaultValue = DirectoryStrategyConfiguration())
    val strategy = directoryStrategy(
        queriedLanguages,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        documentProvider,
        configuration,
    )
    // The description embeds queriedLanguages through string interpolation, so its wording depends
    // on how LanguageSet renders as a string.
    return LegacyContextCollectionStrategyDelegate(
        name = "Directory",
        description = "$queriedLanguages files from the current directory",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

/**
 * Alongside the Directory inputs, this needs an editor activity provider and a text encoder, and
 * it passes both to fullLineRagStrategy in that order.
 */
public fun <Path : Any, Document> legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    textEncoder: TextEncoder,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val configuration =
        configurations.effectiveConfiguration("FullLineRag", defaultValue = FullLineRagStrategyConfiguration())
    val strategy = fullLineRagStrategy(
        queriedLanguages,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        editorActivityProvider,
        documentProvider,
        textEncoder,
        configuration,
    )
    return LegacyContextCollectionStrategyDelegate(
        name = "FullLineRag",
        description = "Best chunks from recent and nearby files by fixed window IoU metric",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

/**
 * By the formula in the description, a file whose distinct lines share 2 lines with the current
 * file out of 8 distinct lines in total scores 2 / 8 = 0.25.
 */
public fun <Path : Any, Document> legacyIntersectionOverUnionStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // Reads the "IntersectionOverUnion" key, which matches the delegate's name, as does the key in
    // every factory here.
    val configuration = configurations.effectiveConfiguration(
        "IntersectionOverUnion",
        defaultValue = IntersectionOverUnionStrategyConfiguration(),
    )
    val strategy = intersectionOverUnionStrategy(
        queriedLanguages,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        documentProvider,
        configuration,
    )
    return LegacyContextCollectionStrategyDelegate(
        name = "IntersectionOverUnion",
        description = "top $queriedLanguages files by " +
                "IoU metric `len(file_lines & other_file_lines) / len(file_lines | other_file_lines)`",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

/**
 * Takes the same providers in the same order as the Directory and IntersectionOverUnion factories,
 * so callers can switch among them without rearranging arguments.
 */
public fun <Path : Any, Document> legacyPathDistanceStrategy(
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    val configuration = configurations.effectiveConfiguration(
        "PathDistance",
        defaultValue = PathDistanceStrategyConfiguration(),
    )
    val strategy = pathDistanceStrategy(
        queriedLanguages,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        documentProvider,
        configuration,
    )
    return LegacyContextCollectionStrategyDelegate(
        name = "PathDistance",
        description = "$queriedLanguages files sorted by the distance in a project file tree",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

/**
 * The parameter order differs from the other factories, since fileSystemProviderRead comes last
 * and there is no select provider, so named arguments help avoid mix-ups.
 */
public fun <Path : Any, Document> legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    editorActivityProvider: EditorActivityProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // The recentFilesLimit argument always replaces whatever limit the map entry or the default
    // held; for example, a configured limit of 10 with recentFilesLimit 5 yields 5.
    val configuration = configurations.effectiveConfiguration(
        "RecentFilesSnippets",
        defaultValue = RecentFilesSnippetsStrategyConfiguration(),
    ).copy(recentFilesLimit = recentFilesLimit)
    // The arguments follow this factory's own parameter order, with fileSystemProviderRead passed
    // after documentProvider.
    val strategy = recentFilesSnippetsStrategy(
        queriedLanguages,
        languageProvider,
        workspaceProvider,
        editorActivityProvider,
        documentProvider,
        fileSystemProviderRead,
        configuration,
    )
    return LegacyContextCollectionStrategyDelegate(
        name = "RecentFilesSnippets",
        description = "Best $queriedLanguages snippets from recent files by fixed window IoU metric",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}

public fun <Path : Any, Document> legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    languageProvider: LanguageProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    fileSystemProviderRead: FileSystemProvider.Read<Path>,
    workspaceProvider: WorkspaceProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
    preScoreLimit: Int = Int.MAX_VALUE,
    softTimeout: Duration = 300.milliseconds,
    configurations: Map<String, Any?> = emptyMap(),
): LegacyContextCollectionStrategy<Path> {
    // maxIndexSize from the caller always overrides the configured value, while every other TFIDF
    // setting comes from the map entry or the default.
    val configuration = configurations.effectiveConfiguration("TFIDF", defaultValue = TFIDFStrategyConfiguration())
        .copy(maxIndexSize = maxIndexSize)
    val strategy = tfidfStrategy(
        queriedLanguages,
        languageProvider,
        fileSystemProviderSelect,
        fileSystemProviderRead,
        workspaceProvider,
        documentProvider,
        configuration,
    )
    // The description reads preSortLimit from the resolved configuration, so it reports whatever
    // value the map entry or the default supplied.
    return LegacyContextCollectionStrategyDelegate(
        name = "TFIDF",
        description = "top files by TF-IDF metric among ${configuration.preSortLimit} nearest files",
        strategy = strategy,
        preScoreLimit = preScoreLimit,
        softTimeout = softTimeout,
    )
}
