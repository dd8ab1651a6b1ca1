/*
 * Tests the Python local resolver and symbol collector on one source, reusing the Kotlin test's
 * word helper for offsets. The resolver maps the offset of a use to the offset of its binding,
 * across module, class, function, parameter and comprehension scopes. The collector lists classes
 * and functions in source order.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.kotlin.resolve.word
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.model.SymbolDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class PythonResolveTest {
    @TempDir
    lateinit var dir: File

    private val text = """
        # prix: é😀
        total = 0
        class Counter:
            def __init__(self, start, step=1):
                self.count = start
            def bump(self, *args, **kw):
                if args:
                    extra = 1
                return self.count + total + extra + [v for v in args][0] + kw
        def helper(a, b: int = 2):
            def nested():
                return a
            return Counter(a).bump(b)
    """.trimIndent()

    @Test
    fun `a use resolves to its binding in the nearest enclosing scope`() = runBlocking {
        val file = File(dir, "counter.py").apply { writeText(text) }
        val resolver = PythonLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider)
        suspend fun at(word: String, n: Int) = resolver.resolve(file, text.word(word, n).toLong()).map { it.offset }

        // start's use in __init__ maps back to the parameter.
        assertEquals(listOf(text.word("start")), at("start", 1))
        // total is used inside bump and resolves to the module-level assignment, passing through
        // the method and class scopes.
        assertEquals(listOf(text.word("total")), at("total", 1))
        // Occurrence 0 of v is the use before for; occurrence 1 is the comprehension variable it
        // binds to.
        assertEquals(listOf(text.word("v", 1)), at("v", 0))
        // The first occurrence of kw is **kw, so starred parameters count as bindings.
        assertEquals(listOf(text.word("kw")), at("kw", 1))
        // a's use inside nested resolves to helper's parameter, one function scope out.
        assertEquals(listOf(text.word("a")), at("a", 1))
        // b's declaration carries an annotation and a default, and the use in bump(b) still finds
        // it.
        assertEquals(listOf(text.word("b")), at("b", 1))
        assertEquals(listOf(text.word("Counter")), at("Counter", 1))
        // extra, assigned inside the if branch, gives an empty result from the return line.
        assertEquals(emptyList(), at("extra", 1))
        // "self.x" finds the attribute assigned in __init__
        assertEquals(listOf(text.word("count")), at("count", 1))
    }

    @Test
    fun `classes and functions are collected at any depth`() = runBlocking {
        val file = File(dir, "counter.py").apply { writeText(text) }
        val collector = PythonSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)

        // __init__ and bump, nested in Counter, and nested, inside helper, are all included in
        // source order; parameters and variables are not.
        val expected = listOf("Counter", "__init__", "bump", "helper", "nested")
        assertEquals(expected.map { SymbolDefinition(it, text.word(it)) }, collector.collectSymbols(file))
    }
}
