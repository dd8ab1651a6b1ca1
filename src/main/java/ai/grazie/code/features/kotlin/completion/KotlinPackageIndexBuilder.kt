/*
 * Builds a package index over the `.kt` and `.kts` files under a root and writes it to a file.
 * Each file's package is read with the Kotlin package regex, and the Kotlin ignored directories
 * are passed along. The companion loads such an index into a package cache through the shared
 * PackageIndex.
 */
package ai.grazie.code.features.kotlin.completion

import ai.grazie.code.features.java.completion.PackageIndex
import ai.grazie.code.features.kotlin.completion.context.kotlinDirsToIgnore
import ai.grazie.code.features.kotlin.completion.context.providers.RegexKotlinPackageProvider
import ai.grazie.utils.cache.SuspendableCache
import java.io.File

/**
 * Builds the package index of the Kotlin and Kotlin script files under [root] (see [PackageIndex]).
 */
class KotlinPackageIndexBuilder(private val root: File) {
    fun buildAndDumpTo(output: File) {
        val index = PackageIndex.build(root, setOf("kt", "kts"), kotlinDirsToIgnore) { RegexKotlinPackageProvider.packageName(it) }
        PackageIndex.dump(index, output)
    }

    companion object {
        fun populate(cache: SuspendableCache<String, List<File>>, root: File, indexPath: File?) =
            PackageIndex.populate(cache, root, indexPath)
    }
}
