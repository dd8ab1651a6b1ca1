/*
 * Tests the Kotlin local resolver and symbol collector on small sources written into a temporary
 * directory. Every expected offset comes from the word helper, so expectations follow the source
 * text itself. The resolver takes the offset of a use and returns the offsets of its declarations.
 * The collector returns name and offset pairs, and binding it to a set of symbol types narrows
 * which kinds it reports. The leading comment puts an accented letter and a two-char emoji before
 * any code, so offsets are compared as String indices.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.model.SymbolDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Offset of the [n]-th whole-word occurrence of [word]. */
internal fun String.word(word: String, n: Int = 0): Int =
    Regex("\\b${Regex.escape(word)}\\b").findAll(this).elementAt(n).range.first

class KotlinResolveTest {
    /**
     * JUnit sets this directory before each test, so files written in one test do not reach
     * another.
     */
    @TempDir
    lateinit var dir: File

    @Test
    fun `a use resolves to its declaration in the nearest enclosing scope`() = runBlocking {
        val text = """
            // prix: é😀
            class Box(val size: Int) {
                private val label = "box"
                fun area(k: Int): Int {
                    val local = size * k
                    if (k > 0) { val inner = 1 }
                    return local + helper() + inner + label.length
                }
                private fun helper() = Box(1).size
            }
        """.trimIndent()
        val file = File(dir, "Box.kt").apply { writeText(text) }
        val resolver = KotlinLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider)
        // Resolves the n-th whole-word occurrence of word and keeps only the offsets of the
        // results; toLong matches the resolver's offset parameter type.
        suspend fun at(word: String, n: Int) = resolver.resolve(file, text.word(word, n).toLong()).map { it.offset }

        // Occurrence 0 of k is the parameter and occurrence 1 is its use in size * k, so the use
        // must map back to the parameter.
        assertEquals(listOf(text.word("k")), at("k", 1))
        assertEquals(listOf(text.word("local")), at("local", 1))
        assertEquals(listOf(text.word("size")), at("size", 1))
        assertEquals(listOf(text.word("label")), at("label", 1))
        // helper is called before it is declared: occurrence 0 is the call in the return line and
        // occurrence 1 the private fun, so resolution does not depend on textual order.
        assertEquals(listOf(text.word("helper", 1)), at("helper", 0))
        // Box(1) inside helper resolves to the class header, occurrence 0, not to the constructor
        // call.
        assertEquals(listOf(text.word("Box")), at("Box", 1))
        // inner is declared inside the if block, which does not enclose the return line, so this
        // use resolves to an empty list rather than throwing.
        assertEquals(emptyList(), at("inner", 1))
        assertTrue(resolver.isApplicable(file))
        // A .java path is rejected even though no such file was written.
        assertFalse(resolver.isApplicable(File(dir, "Box.java")))
        // A missing file yields an empty list instead of an exception.
        assertEquals(emptyList(), resolver.resolve(File(dir, "Missing.kt"), 0))
    }

    @Test
    fun `top-level and member declarations are collected, private ones, locals and headers are not`() = runBlocking {
        val text = """
            package shop.core
            import shop.util.Money
            class Shop private constructor(val stock: Int) {
                val name = "é😀"
                private val hidden = 2
                fun sell(count: Int) { val left = count }
                companion object { fun open() = Shop(1) }
            }
            private fun secret() {}
            internal fun visible() {}
            object Registry
        """.trimIndent()
        val file = File(dir, "Shop.kt").apply { writeText(text) }
        val collector = KotlinSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)

        // Expected names are in source order; the private hidden and secret, the constructor
        // property stock, the local left, the parameter count and the package and import headers
        // are absent, while internal visible and the companion's open are kept.
        val expected = listOf("Shop", "name", "sell", "open", "visible", "Registry")
        // For each name the first whole-word occurrence is its declaration, e.g. Shop's class
        // header comes before the call Shop(1).
        assertEquals(expected.map { SymbolDefinition(it, text.word(it)) }, collector.collectSymbols(file))
        // bindTo returns a collector limited to the given types; with FUNCTION only the three
        // functions remain, still in source order.
        val functions = collector.bindTo(setOf(KotlinSymbolCollector.SymbolType.FUNCTION)).collectSymbols(file)
        assertEquals(listOf("sell", "open", "visible"), functions.map { it.name })
        // An empty type set collects nothing.
        assertEquals(emptyList(), collector.bindTo(emptySet()).collectSymbols(file))
    }
}
