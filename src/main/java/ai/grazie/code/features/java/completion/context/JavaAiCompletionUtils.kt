/*
 * Finds Java source files related to a given file, either files near it on disk and in its package
 * or files it imports. Both entry points turn a package name into directories through
 * findPackageDirs, which tries a directory-path search capped at 50 results and falls back to a
 * text search for the package directive when that search returns null. Results are cached per
 * package name in packageCache, which the caller may share across calls. Import directives are
 * first grouped by package, then each group is resolved and searched concurrently.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.cachedIn
import ai.grazie.code.features.common.completion.context.path.traverseAllProjectDirectoriesFrom
import ai.grazie.code.features.common.completion.distinct
import ai.grazie.code.features.java.completion.context.providers.JavaImportsProvider
import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

public object JavaAiCompletionUtils {
    /**
     * Returns project files from the file's own directory and from other directories of its
     * package, excluding the file itself. It gives an empty flow when the file has no parent
     * directory.
     */
    public suspend fun <Path> collectNearbyFiles(
        fileAddress: Path,
        walkDirsHierarchy: Boolean,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        workspaceProvider: WorkspaceProvider<Path>,
        fileSearch: WorkspaceProvider.FileSearch<Path>,
        packageProvider: JavaPackageProvider<Path>,
        packageCache: SuspendableCache<String, List<Path>>,
    ): Flow<Path> {
        val parentDir = fileSystemProviderSelect.parent(fileAddress) ?: return emptyFlow()
        // With no package name, only the file's own directory is used and no package search runs.
        val originalPackage = packageProvider.getPackageName(fileAddress)
        // The file's own directory always comes first, followed by other directories of the same package
        val samePackageDirs = if (originalPackage == null) {
            flowOf(parentDir)
        } else {
            // The parent directory is filtered out and then emitted first, so it appears exactly
            // once even when the search also finds it.
            findPackageDirs(originalPackage, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, fileSearch, packageCache)
                .filter { it != parentDir }
                .onStart { emit(parentDir) }
        }
        val dirs = if (walkDirsHierarchy) {
            // toList waits for the whole package-directory search before traversal starts, because
            // traverseAllProjectDirectoriesFrom takes a list.
            traverseAllProjectDirectoriesFrom(samePackageDirs.toList(), fileSystemProviderSelect, workspaceProvider)
        } else {
            samePackageDirs
        }
        // flatMapConcat keeps directory order, so files from the file's own directory come before
        // files from other directories.
        return dirs
            .flatMapConcat { dir -> fileSystemProviderSelect.children(dir) }
            .filter { workspaceProvider.isPartOfTheProject(it) }
            .filter { it != fileAddress }
    }

    /**
     * When no packageCache is passed, the default expression builds a new cache on every call, so
     * nothing is reused between calls. excludingPackage drops one package group by exact name, for
     * example the file's own package.
     */
    public suspend fun <Path> collectImportedFiles(
        fileAddress: Path,
        excludingPackage: String? = null,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        textSearchProviderRegex: TextSearchProvider.Regex<Path>,
        fileSearch: WorkspaceProvider.FileSearch<Path>,
        packageProvider: JavaPackageProvider<Path>,
        importsProvider: JavaImportsProvider<Path>,
        searchEverywhereLimit: Int,
        searchEverywhereTimeout: Duration,
        packageCache: SuspendableCache<String, List<Path>> = Caching.suspendable(500, 60000),
    ): Flow<Path> {
        val importDirectives = importsProvider.collectImports(fileAddress)
        // flatMapMerge resolves package groups concurrently, so files from different packages may
        // arrive interleaved in any order.
        return groupImportsByPackage(importDirectives).entries.asFlow()
            .filter { it.key != excludingPackage }
            .flatMapMerge { (packageName, declarations) ->
                val packageDirs = findPackageDirs(packageName, fileSystemProviderSelect, fileSystemProviderRead, textSearchProviderPlain, fileSearch, packageCache).toList()
                // Files declaring the imported names, looked up within the time limit; a wildcard
                // import gives every file of the package's directories instead of a name
                val names = declarations.filter { it != "*" }.map { Regex.escape(it) }
                // If the search exceeds searchEverywhereTimeout, withTimeoutOrNull yields null and
                // orEmpty turns it into an empty list. A search that finishes keeps at most
                // searchEverywhereLimit distinct paths.
                val declaringFiles = if (names.isEmpty()) emptyList() else withTimeoutOrNull(searchEverywhereTimeout) {
                    // The declared names are joined into one alternation bounded by word
                    // boundaries, so a single search finds any of them; e.g. "List" and "Map" give
                    // \b(List|Map)\b.
                    TextSearchProvider.distinctPaths(textSearchProviderRegex.searchEverywhere("\\b(${names.joinToString("|")})\\b"))
                        .take(searchEverywhereLimit)
                        .toList()
                }.orEmpty()
                // A wildcard import adds every child of every resolved package directory.
                val packageFiles = if ("*" in declarations) packageDirs.flatMap { fileSystemProviderSelect.children(it).toList() } else emptyList()
                (declaringFiles + packageFiles).distinct().asFlow()
                    .filter {
                        // The regex matches any file that mentions a name. This filter keeps only
                        // files that sit in one of the package's directories and declare that
                        // package, so a file elsewhere that merely uses List is dropped.
                        it != fileAddress &&
                            fileSystemProviderSelect.parent(it) in packageDirs &&
                            packageProvider.getPackageName(it) == packageName
                    }
            }
    }

    /**
     * Results are cached under the package name, so a package shared by several imports triggers
     * one lookup per cache lifetime.
     */
    private suspend fun <Path> findPackageDirs(
        packageName: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
        fileSearch: WorkspaceProvider.FileSearch<Path>,
        packageCache: SuspendableCache<String, List<Path>>
    ): Flow<Path> {
        val flow = findPackageDirsByFilePathSearch(
            packageName,
            50,
            fileSystemProviderSelect,
            fileSystemProviderRead,
            fileSearch
        ) ?: findPackageDirsByPackageDirectiveTextSearch(packageName, fileSystemProviderSelect, textSearchProviderPlain)
        return flow.cachedIn(packageCache, packageName)
    }

    /**
     * Keeps found directories whose trailing path components equal the package segments and that
     * exist, with duplicates removed. For example, "com.example" matches a directory ending in
     * com/example, but not one ending in example alone.
     */
    internal suspend fun <Path> findPackageDirsByFilePathSearch(
        packageName: String,
        limit: Int,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        fileSystemProviderRead: FileSystemProvider.Read<Path>,
        fileSearch: WorkspaceProvider.FileSearch<Path>,
    ): Flow<Path>? {
        val targetDirComponents = packageName.split('.').takeIf { it.isNotEmpty() } ?: return null

        return fileSearch.searchFiles(targetDirComponents, WorkspaceProvider.FileSearch.Type.Directories, limit)
            .filter { dir ->
                // The directory path has to end with the package components
                fileSystemProviderSelect.pathComponents(dir).takeLast(targetDirComponents.size) == targetDirComponents &&
                    fileSystemProviderRead.exists(dir)
            }
            .distinct()
    }

    /**
     * Only the exact text "package a.b;" matches, with a single space and no space before the
     * semicolon. Each matching file's parent directory counts as a package directory, and files
     * without a parent are skipped.
     */
    internal suspend fun <Path> findPackageDirsByPackageDirectiveTextSearch(
        packageName: String,
        fileSystemProviderSelect: FileSystemProvider.Select<Path>,
        textSearchProviderPlain: TextSearchProvider.Plain<Path>,
    ): Flow<Path> =
        TextSearchProvider.distinctPaths(textSearchProviderPlain.searchEverywhere("package $packageName;"))
            .mapNotNull { fileSystemProviderSelect.parent(it) }

    /**
     * Maps each package to its distinct imported names. For example, "java.util.List",
     * "java.util.*" and "java.util.List" give {"java.util": ["List", "*"]}.
     */
    internal suspend fun groupImportsByPackage(
        importDirectives: Flow<String>,
    ): Map<String, List<String>> = importDirectives
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { directive ->
            // Splits "a.b.C" into the package "a.b" and the imported name "C"
            val lastDot = directive.lastIndexOf('.')
            // A directive with no dot (lastDot is -1) or one starting with a dot (lastDot is 0)
            // has no package part and is dropped.
            if (lastDot <= 0) null else directive.substring(0, lastDot) to directive.substring(lastDot + 1)
        }
        .toList()
        .groupBy({ it.first }, { it.second })
        .mapValues { (_, declarations) -> declarations.distinct() }
}
