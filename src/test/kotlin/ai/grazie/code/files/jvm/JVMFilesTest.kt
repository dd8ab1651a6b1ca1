/*
 * Tests the JVM file-system helpers that turn files into relative paths and back, and the plain
 * and regex text search providers. The searches run over a temporary workspace whose build
 * directory is excluded.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JVMFilesTest {
    @TempDir
    lateinit var root: File

    private fun write(path: String, text: String = "") = root.resolve(path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `relative paths`() = runBlocking {
        val file = write("a/b/C.java")
        val select = JVMFileSystemProvider.Select
        // toPathString renders the relative path with forward slashes.
        assertEquals("a/b/C.java", select.relative(root, file)?.let { select.toPathString(it) })
        // A file outside the given base has no relative path, and a null base gives null as well.
        assertNull(select.relative(root.resolve("a/b"), root.resolve("a/x")))
        assertNull(select.relative(null, file))
        // The base a/x/.. resolves to a, so b/C.java names the file written above.
        assertEquals(file, select.fromRelativeString(root.resolve("a/x/.."), "b/C.java"))
        // A relative string that names no existing file gives null.
        assertNull(select.fromRelativeString(root, "a/missing.py"))
    }

    @Test
    fun `text search finds plain and regex hits outside excluded directories`() = runBlocking {
        val a = write("a.kt", "package p\nval x = Foo()\n")
        write("build/b.kt", "val y = Foo()\n")
        val c = write("c.kt", "class Bar\r\nFooBar\n")
        val workspace = JVMWorkspaceProvider(setOf(root), "build".toRegex())

        val plain = JVMTextSearchProvider.Plain(workspace).searchEverywhere("Foo").toList()
        // Offsets are character offsets in each file: "package p\n" (10) plus "val x = " (8) gives
        // 18; in c.kt the CRLF counts as two chars, so 9 + 2 = 11. The copy under build is
        // skipped.
        assertEquals(listOf(TextSearchProvider.Occurrence(a, 18), TextSearchProvider.Occurrence(c, 11)), plain)

        val regex = JVMTextSearchProvider.Regex(workspace).searchEverywhere("\\b(Foo|Bar)\\b")
        // distinctPaths keeps one path per file in first-hit order; FooBar matches neither
        // alternative because \b finds no boundary inside it.
        assertEquals(listOf(a, c), TextSearchProvider.distinctPaths(regex).toList())
    }
}
