/*
 * Builds context-collection strategies for a command-line completion tool, each fixed to
 * java.io.File for both of its type parameters and backed by the JVM language, file-system,
 * workspace, document and, where needed, editor-activity providers. Each wrapper function turns
 * the shared inputs (language set, ignore pattern, root, configuration map) into one generic
 * legacy strategy. commonContextCollectionStrategies feeds the same inputs to seven of these
 * wrappers and returns them as one list. The StarCoder encoder sits in a lazy top-level value, so
 * it is built on first use and then shared.
 */
package ai.grazie.code.features.common.cli.completion.context

import ai.grazie.code.activity.jvm.JVMEditorActivityProvider
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFileStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyDirectoryStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyPathDistanceStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyIntersectionOverUnionStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyTFIDFStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyRecentFilesSnippetsStrategy
import ai.grazie.code.features.common.completion.context.strategy.legacyFullLineRagStrategy
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.code.files.model.LanguageSet
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import kotlinx.coroutines.runBlocking
import java.io.File

/**
 * The default synchronized lazy mode runs this initializer once even under concurrent first
 * access; runBlocking makes that first access wait on the calling thread until loading finishes.
 * If load throws, lazy stores no value, so the next access tries again.
 */
private val starCoderEncoder: TextEncoder by lazy { runBlocking { StarCoderTextEncoder.load(StarCoderLoader) } }

fun commonContextCollectionStrategies(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex? = null,
    root: File,
    editorActivityMockDataDir: File? = null,
    configurations: Map<String, Any?> = emptyMap()
): List<LegacyContextCollectionStrategy<File>> {
    // The encoder is loaded once, at the first call, and shared by all later calls
    val encoder = starCoderEncoder
    // The list order is fixed: file, directory, path distance, intersection over union, TF-IDF,
    // recent files, full-line RAG. Adding or removing an entry shifts the index of every entry
    // after it. The literal 20 goes to the TF-IDF strategy as maxIndexSize and to the recent-files
    // strategy as recentFilesLimit.
    return listOf(
        legacyFileStrategy(configurations),
        legacyDirectoryStrategy(queriedLanguages, dirsToIgnore, configurations),
        legacyPathDistanceStrategy(
            queriedLanguages,
            dirsToIgnore,
            root,
            configurations
        ),
        legacyIntersectionOverUnionStrategy(
            queriedLanguages,
            dirsToIgnore,
            root,
            configurations
        ),
        legacyTFIDFStrategy(
            20,
            queriedLanguages,
            dirsToIgnore,
            root,
            configurations
        ),
        legacyRecentFilesSnippetsStrategy(
            20,
            queriedLanguages,
            dirsToIgnore,
            root,
            editorActivityMockDataDir,
            configurations
        ),
        legacyFullLineRagStrategy(
            queriedLanguages,
            dirsToIgnore,
            root,
            editorActivityMockDataDir,
            encoder,
            configurations
        )
    )
}

fun legacyDirectoryStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    // Unlike the other wrappers, this one takes no root, and its workspace provider is built from
    // an empty root set.
    val roots: Set<File> = emptySet()
    // The explicit <File, File> selects the generic library overload instead of this same-named
    // wrapper. The provider arguments are positional and must match that overload's parameter
    // order.
    return legacyDirectoryStrategy<File, File>(
        queriedLanguages,
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMDocumentProvider,
        configurations = configurations
    )
}

fun legacyPathDistanceStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    // A one-element set holding root, so the workspace provider is scoped to that single directory
    // and filtered by dirsToIgnore.
    val roots: Set<File> = setOf(root)
    return legacyPathDistanceStrategy<File, File>(
        queriedLanguages,
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMDocumentProvider,
        configurations = configurations
    )
}

fun legacyIntersectionOverUnionStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    val roots: Set<File> = setOf(root)
    return legacyIntersectionOverUnionStrategy<File, File>(
        queriedLanguages,
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMDocumentProvider,
        configurations = configurations
    )
}

fun legacyTFIDFStrategy(
    maxIndexSize: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    val roots: Set<File> = setOf(root)
    return legacyTFIDFStrategy<File, File>(
        maxIndexSize,
        queriedLanguages,
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMDocumentProvider,
        configurations = configurations
    )
}

/**
 * The limit is passed straight through, and commonContextCollectionStrategies supplies 20.
 */
fun legacyRecentFilesSnippetsStrategy(
    recentFilesLimit: Int,
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    editorActivityMockDataDir: File? = null,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    val roots: Set<File> = setOf(root)
    // This overload takes no Select provider. Its arguments also come in a different order from
    // the other wrappers: the workspace and editor-activity providers come before the document
    // provider and Read. Copying the argument order from another wrapper would not match this one.
    return legacyRecentFilesSnippetsStrategy<File, File>(
        recentFilesLimit,
        queriedLanguages,
        JVMLanguageProvider,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMEditorActivityProvider(editorActivityMockDataDir),
        JVMDocumentProvider,
        JVMFileSystemProvider.Read,
        configurations = configurations
    )
}

/**
 * encoder is required but follows the defaulted editorActivityMockDataDir, so a caller that leaves
 * out the mock directory must pass encoder and configurations by name.
 */
fun legacyFullLineRagStrategy(
    queriedLanguages: LanguageSet,
    dirsToIgnore: Regex?,
    root: File,
    editorActivityMockDataDir: File? = null,
    encoder: TextEncoder,
    configurations: Map<String, Any?> = emptyMap()
): LegacyContextCollectionStrategy<File> {
    val roots: Set<File> = setOf(root)
    // The encoder is passed in rather than loaded here, which lets
    // commonContextCollectionStrategies hand over its single lazily loaded instance.
    return legacyFullLineRagStrategy<File, File>(
        queriedLanguages,
        JVMLanguageProvider,
        JVMFileSystemProvider.Select,
        JVMFileSystemProvider.Read,
        JVMWorkspaceProvider(roots, dirsToIgnore),
        JVMEditorActivityProvider(editorActivityMockDataDir),
        JVMDocumentProvider,
        encoder,
        configurations = configurations
    )
}
