/*
 * Java entry points to the shared package index. Building scans the .java files under root,
 * skipping the ignored Java directories, and writes JSON; populate loads a written index into a
 * cache.
 */
package ai.grazie.code.features.java.completion

import ai.grazie.code.features.java.completion.context.javaDirsToIgnore
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.utils.cache.SuspendableCache
import java.io.File

/**
 * Builds the package index of the Java files under [root] (see [PackageIndex]).
 */
class JavaPackageIndexBuilder(private val root: File) {
    fun buildAndDumpTo(output: File) {
        // A file whose package name is null or empty is left out.
        val index = PackageIndex.build(root, setOf("java"), javaDirsToIgnore) { RegexJavaPackageProvider.packageName(it) }
        PackageIndex.dump(index, output)
    }

    companion object {
        fun populate(cache: SuspendableCache<String, List<File>>, root: File, indexPath: File?) =
            PackageIndex.populate(cache, root, indexPath)
    }
}
