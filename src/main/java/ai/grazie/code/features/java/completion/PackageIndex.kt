package ai.grazie.code.features.java.completion

import ai.grazie.utils.cache.SuspendableCache
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The package index of a project: package name to the directories (relative to the root, `/` separators) holding
 * that package's files. Shared by the package index builders of the JVM languages.
 */
internal object PackageIndex {
    /** Walks [root] (directories fully matching [dirsToIgnore] skipped) over the files with [extensions]. */
    fun build(root: File, extensions: Set<String>, dirsToIgnore: Regex, packageOf: (String) -> String?): Map<String, List<String>> =
        root.walkTopDown()
            .onEnter { it == root || !dirsToIgnore.matches(it.name) }
            .filter { it.isFile && it.extension in extensions }
            .mapNotNull { file ->
                val packageName = packageOf(file.readText())?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // A file directly in root gets an empty relative path here; populate maps it back
                // to root itself.
                packageName to file.parentFile.relativeTo(root).invariantSeparatorsPath
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, dirs) -> dirs.distinct().sorted() }
            .toSortedMap()

    fun dump(index: Map<String, List<String>>, output: File) {
        // absoluteFile gives a bare file name a parent directory to create, so the write below
        // does not fail on a missing directory.
        output.absoluteFile.parentFile?.mkdirs()
        output.writeText(Json.encodeToString(index))
    }

    /** Puts the index at [indexPath] into [cache], directories resolved against [root]; missing ones are dropped. */
    fun populate(cache: SuspendableCache<String, List<File>>, root: File, indexPath: File?) {
        // With no index file, the cache is left unchanged.
        if (indexPath == null) return
        val index = Json.decodeFromString<Map<String, List<String>>>(indexPath.readText())
        // cache.put suspends, so this blocks the calling thread until every package has been put.
        runBlocking {
            for ((packageName, dirs) in index) {
                // A directory that no longer exists is dropped, so a package can end up with an
                // empty list.
                cache.put(packageName, dirs.map { if (it.isEmpty()) root else File(root, it) }.filter { it.isDirectory })
            }
        }
    }
}
