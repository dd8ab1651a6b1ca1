/*
 * Tests JVMWorkspaceProvider's exclusion and project-membership rules, and JVMFileSearch's
 * matching of path components, on files written into a temporary root. The ignore regex is
 * compared with whole directory names, as the build, buildSrc and rebuild cases show. Search
 * results come back in a fixed order and stop at the requested count.
 */
package ai.grazie.code.insight.jvm

import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider.FileSearch.Type
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class JVMWorkspaceTest {
    @TempDir
    lateinit var root: File

    private fun write(path: String) = root.resolve(path).apply { parentFile.mkdirs(); writeText("") }

    @Test
    fun `build hides build but not buildSrc`() = runBlocking {
        val workspace = JVMWorkspaceProvider(setOf(root), "build".toRegex())
        assertTrue(workspace.isExcluded(write("build/A.kt")))
        // buildSrc only starts with build, so the regex does not match it as a whole name.
        assertFalse(workspace.isExcluded(write("buildSrc/A.kt")))
        // rebuild holds build only as a substring, and the final build is a file rather than a
        // directory, so neither excludes it.
        assertFalse(workspace.isExcluded(write("rebuild/build")))
        assertTrue(workspace.isPartOfTheProject(root.resolve("buildSrc/A.kt")))
        // A path outside every root is not part of the project.
        assertFalse(workspace.isPartOfTheProject(File("/elsewhere/A.kt")))
    }

    @Test
    fun `empty roots exclude only by dirsToIgnore`() = runBlocking {
        // With no roots any path counts, unless one of its directories matches dirsToIgnore.
        val workspace = JVMWorkspaceProvider(emptySet(), "out".toRegex())
        assertTrue(workspace.isPartOfTheProject(write("src/A.kt")))
        assertFalse(workspace.isPartOfTheProject(write("out/A.kt")))
    }

    @Test
    fun `file search matches components and stops at the limit`() = runBlocking {
        write("x/a/b/B.kt")
        write("y/a/b/B.java")
        write("z/c/b/B.kt")
        write("build/a/b/B.kt")
        val search = JVMFileSearch(
            workspaceProvider = JVMWorkspaceProvider(setOf(root), "build".toRegex()),
            filesystemSelectProvider = JVMFileSystemProvider.Select,
            filesystemReadProvider = JVMFileSystemProvider.Read,
        )
        val rel = { f: File -> f.relativeTo(root).invariantSeparatorsPath }
        // The components must appear as consecutive segments: z/c/b/B.kt has c before b, and the
        // build copy is excluded; B matches both B.kt and B.java.
        assertEquals(listOf("x/a/b/B.kt", "y/a/b/B.java"), search.searchFiles(listOf("a", "b", "B"), Type.Files, 10).toList().map(rel))
        // A limit of 1 stops after x/a/b, the first match in this order.
        assertEquals(listOf("x/a/b"), search.searchFiles(listOf("a", "b"), Type.Directories, 1).toList().map(rel))
        // Directories matching a/b are listed once each.
        assertEquals(listOf("x/a/b", "y/a/b"), search.searchFiles(listOf("a", "b"), Type.FilesAndDirectories, 10).toList().map(rel))
    }
}
