/*
 * Tests local resolution and symbol collection for Java on small files written to a temporary
 * directory. Positions come from text.word with a word and a number, and the resolver's answers
 * are compared by their offsets.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.kotlin.resolve.word
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.insight.model.SymbolDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class JavaResolveTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a use resolves to its declaration in the nearest enclosing scope`() = runBlocking {
        val text = """
            class Shop { // prix: é😀
                int stock = 5, /* spare */ reserve = stock;
                Shop(int start) { stock = start; }
                int sell(int n) {
                    for (int i = 0; i < n; i++) { int tmp = i; }
                    Runnable r = () -> { int hidden = 1; };
                    Helper h = new Helper();
                    return stock - n + sell(0) + tmp + hidden;
                }
                static class Helper {}
            }
        """.trimIndent()
        val file = File(dir, "Shop.java").apply { writeText(text) }
        val resolver = JavaLocalResolveProvider(JVMLanguageProvider, JVMDocumentProvider)
        // Resolves at the position text.word gives and keeps only the offsets of the definitions
        // found; the offset is widened to Long for resolve.
        suspend fun at(word: String, n: Int) = resolver.resolve(file, text.word(word, n).toLong()).map { it.offset }

        assertEquals(listOf(text.word("stock")), at("stock", 1))
        assertEquals(listOf(text.word("start")), at("start", 1))
        assertEquals(listOf(text.word("i")), at("i", 2))
        assertEquals(listOf(text.word("n")), at("n", 2))
        assertEquals(listOf(text.word("sell")), at("sell", 1))
        assertEquals(listOf(text.word("Helper", 2)), at("Helper", 0))
        // tmp is declared inside the for body and hidden inside the lambda, both scopes that do
        // not enclose the return statement, so neither resolves.
        assertEquals(emptyList(), at("tmp", 1))
        assertEquals(emptyList(), at("hidden", 1))
    }

    @Test
    fun `declarations are collected, private ones, locals, enum constants and headers are not`() = runBlocking {
        val text = """
            package shop;
            import java.util.List;
            public class Shop { // é😀
                private int a, b;
                int c, d;
                Shop() {}
                abstract void plan();
                private void hide() {}
                void work() { int local = 0; }
                enum Kind { RETAIL, BULK }
                record Sale(int total) { Sale {} }
            }
        """.trimIndent()
        val file = File(dir, "Shop.java").apply { writeText(text) }
        val collector = JavaSymbolCollector(JVMLanguageProvider, JVMDocumentProvider)

        // Expected in source order. The private fields, the private method, the local variable,
        // the enum constants, the package and the import are not reported. The constructor and the
        // record's compact constructor add a second Shop and a second Sale.
        val expected = listOf("Shop" to 0, "c" to 0, "d" to 0, "Shop" to 1, "plan" to 0, "work" to 0, "Kind" to 0, "Sale" to 0, "Sale" to 1)
        assertEquals(expected.map { (name, n) -> SymbolDefinition(name, text.word(name, n)) }, collector.collectSymbols(file))
    }
}
