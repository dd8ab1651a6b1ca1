/*
 * Tests the Python context collection strategies on a small package tree under a temporary root.
 * The first strategy returns the files that pkg/app/main.py imports, and the second returns the
 * def and class headers of those modules. The imports provider is tested separately on how it
 * parses import statements into qualified names. The tree is written lazily, the first time main
 * is read in a test. The contexts helper drains a strategy's emitContexts into a list, with the
 * caret at the end of the file.
 */
package ai.grazie.code.features.python.completion.context

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.python.completion.context.providers.PythonImportsProvider.ImportedQualifiedName
import ai.grazie.code.features.python.completion.providers.PsiPythonImportsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PythonContextStrategiesTest {
    @TempDir
    lateinit var root: File

    /**
     * Creates parent directories and strips the common indent, so the triple-quoted sources below
     * become column-zero Python.
     */
    private fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

    /**
     * Reading main writes the whole tree, so each test that uses it populates root first.
     */
    private val main by lazy {
        write("pkg/__init__.py", "VERSION = 1")
        write("pkg/shared.py", "def share(): pass")
        // util.json sits beside util.py and never appears among the expected paths or
        // declarations.
        write("pkg/util.json", "{}")
        // util.py holds a def whose parameters wrap onto a second line, a nested def, a class with
        // a base, a private method, __init__ and a private function.
        write("pkg/util.py", """
            import os

            def helper(a,
                       b=(1, 2)):
                def inner():
                    pass
                return a

            class Box(Base):
                def get(self): return 1
                def _hidden(self):
                    pass
                def __init__(self):
                    self.x = 1

            def _private():
                pass
        """)
        write("pkg/app/__init__.py", "")
        write("pkg/app/sibling.py", "import os\n\nclass Thing:\n    pass")
        // main.py mixes an absolute import, a relative import of the sibling, a parent-relative
        // import and an import of os, for which no file exists under root.
        write("pkg/app/main.py", """
            import pkg.util
            from .sibling import Thing
            from .. import shared
            import os

            Thing()
        """)
    }

    // The first two runs warm up: the strategies stop scoring after 300 ms, which a cold or busy JVM can exceed
    private fun LegacyContextCollectionStrategy<File>.contexts(file: File): List<CollectedContext<File>> = runBlocking {
        // Warm-up results are discarded; each run builds a new flow, with the caret offset set to
        // the file's full length.
        repeat(2) { flow { emitContexts(file, file.readText().length) }.toList() }
        flow { emitContexts(file, file.readText().length) }.toList()
    }

    @Test
    fun `imported modules and packages, resolved relative to the file and from the root, ranked by IoU`() {
        // relativeTo and invariantSeparatorsPath make the paths comparable on any OS.
        val paths = pythonContextCollectionStrategies(root)[0].contexts(main).map { it.path.relativeTo(root).invariantSeparatorsPath }
        // Only the top-ranked entry is checked by position; the rest are compared as a set.
        assertEquals("pkg/app/sibling.py", paths.first())
        // import pkg.util brings both util.py and pkg/__init__.py, and from .. import shared
        // reaches shared.py; os and util.json add nothing.
        assertEquals(setOf("pkg/app/sibling.py", "pkg/util.py", "pkg/__init__.py", "pkg/shared.py"), paths.toSet())
    }

    @Test
    fun `declarations of the imported modules are their def and class headers`() {
        val texts = pythonContextCollectionStrategies(root)[1].contexts(main).associate { it.path.name to it.text }
        // helper's header is joined onto one line with its wrapped parameter re-spaced; bodies and
        // inner are dropped; methods keep their indent; _hidden and _private are left out while
        // __init__ stays.
        val util = "def helper(a, b=(1, 2)):\nclass Box(Base):\n    def get(self):\n    def __init__(self):"
        // No entry appears for __init__.py, whose only content is an assignment.
        assertEquals(mapOf("util.py" to util, "sibling.py" to "class Thing:", "shared.py" to "def share():"), texts)
    }

    @Test
    fun `imports are read from logical lines`() {
        // The imports below are written to imports.py, directly under root.
        val file = write("imports.py", """
            import a.b as c, d
            from ..x.y import (p,
                q as r)  # import e
            from . import *
            s = '''
            import fake
            '''
        """)
        val imports = runBlocking { PsiPythonImportsProvider(JVMDocumentProvider).collectImports(file).toList() }
        // Aliases are dropped (a.b as c gives a, b, and q as r gives q), and each leading dot is
        // its own element. The parenthesised import spanning two lines counts once, and the
        // comment and the import inside the string yield nothing.
        val expected = listOf(
            ImportedQualifiedName(listOf("a", "b"), null),
            ImportedQualifiedName(listOf("d"), null),
            ImportedQualifiedName(listOf(".", ".", "x", "y"), "p"),
            ImportedQualifiedName(listOf(".", ".", "x", "y"), "q"),
            ImportedQualifiedName(listOf("."), "*"),
        )
        assertEquals(expected, imports)
    }
}
