/*
 * Tests JVMEditorActivityProvider, which reads recent_files.txt from its directory and yields the
 * listed files in the order they appear in that file.
 */
package ai.grazie.code.activity.jvm

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class JVMEditorActivityProviderTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `recent files resolve relative lines and skip comments`() = runBlocking {
        val absolute = File(dir, "abs/Z.kt").absoluteFile
        // Lines are trimmed, and blank and # lines are skipped; ./src/A.kt is relative, while the
        // second entry is absolute.
        dir.resolve("recent_files.txt").writeText("# most recent first\n./src/A.kt\n\n  $absolute  \n")
        val root = dir.resolve("ws")
        val provider = JVMEditorActivityProvider(dir)
        assertEquals(listOf(root.resolve("src/A.kt"), absolute), provider.recentFiles(root).toList())
        // Without a root, relative entries are dropped and only absolute ones remain.
        assertEquals(listOf(absolute), provider.recentFiles(null).toList())
    }

    @Test
    fun `no directory or no file means no activity`() = runBlocking {
        // A null directory and a directory without recent_files.txt both yield an empty flow.
        assertEquals(emptyList(), JVMEditorActivityProvider(null).recentFiles(dir).toList())
        assertEquals(emptyList(), JVMEditorActivityProvider(dir).recentFiles(dir).toList())
    }
}
