/*
 * Tests the Kotlin context collection strategies, the Kotlin declaration extractor and the Kotlin
 * package index on a small project written lazily under the temporary root. Reading main writes
 * every fixture and returns Main.kt. A strategy is picked by its list position, with an optional
 * index file, and run through contexts, which keeps only the third of three collections. The last
 * test shows that passing the index makes the package declaration strategy return a script that it
 * misses without the index.
 */
package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.kotlin.completion.KotlinPackageIndexBuilder
import ai.grazie.code.features.kotlin.completion.context.providers.PsiKotlinDeclarationsProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class KotlinContextStrategiesTest {
    @TempDir
    lateinit var root: File

    private fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

    /**
     * Legacy.java, build/Generated.kt and scripts/tools.kts all carry the app package. Only the
     * script shows up in results, and only when the index is passed.
     */
    private val main by lazy {
        write("src/main/kotlin/com/acme/app/Other.kt", """
            package com.acme.app

            class Other {
                fun x(): Int { return 1 }
                private fun hidden() {}
            }
        """)
        // Imports the top-level function help, which later makes Helper.kt an imported context of
        // OtherTest.kt.
        write("src/test/kotlin/com/acme/app/OtherTest.kt", """
            package com.acme.app

            import com.acme.util.help

            fun main() {
                println(help("x"))
            }
        """)
        write("src/main/kotlin/com/acme/util/Helper.kt", """
            package com.acme.util

            private val secret = 1

            fun help(s: String): String = s

            class Helper(val name: String)
        """)
        write("src/main/kotlin/com/acme/model/Item.kt", "package com.acme.model\n\ndata class Item(val id: Int)")
        write("src/main/kotlin/com/acme/app/Legacy.java", "package com.acme.app;\n\nclass Legacy {}")
        write("build/com/acme/app/Generated.kt", "package com.acme.app\n\nclass Generated")
        write("scripts/tools.kts", "package com.acme.app\n\nfun tool() = 1\nprintln(tool())")
        // Imports Helper under the alias H and the model package by wildcard, so both import forms
        // are covered.
        write("src/main/kotlin/com/acme/app/Main.kt", """
            package com.acme.app

            import com.acme.util.Helper as H
            import com.acme.model.*

            class Main {
                fun run() = println(H("x").name)
            }
        """)
    }

    /**
     * With indexPath null, no index file is used; passing the built index adds the script
     * directory to the results.
     */
    private fun strategy(index: Int, indexPath: File? = null) = kotlinContextCollectionStrategies(root, indexPath)[index]

    // The first two runs warm up: the strategies stop scoring after 300 ms, which a cold or busy JVM can exceed
    private fun LegacyContextCollectionStrategy<File>.contexts(file: File): List<CollectedContext<File>> = runBlocking {
        repeat(2) { flow { emitContexts(file, 0) }.toList() }
        flow { emitContexts(file, 0) }.toList()
    }

    private fun List<CollectedContext<File>>.names() = map { it.path.name }

    @Test
    fun `declarations of the package and of imported classes`() {
        val packageDeclarations = strategy(1).contexts(main)
        assertEquals(listOf("Other.kt", "OtherTest.kt"), packageDeclarations.names())
        // Only public signatures remain: x keeps its return type without its body, hidden is
        // dropped and OtherTest's function is reduced to `fun main()`.
        assertEquals(listOf("class Other {\n    fun x(): Int\n}", "fun main()"), packageDeclarations.map { it.text })
        // An aliased and a wildcard import
        val helper = "fun help(s: String): String\nclass Helper(val name: String)"
        val imported = strategy(2).contexts(main).associate { it.path.name to it.text }
        assertEquals(mapOf("Helper.kt" to helper, "Item.kt" to "data class Item(val id: Int)"), imported)
        val both = strategy(3).contexts(main).names()
        assertEquals(listOf("Other.kt", "OtherTest.kt"), both.take(2))
        assertEquals(setOf("Helper.kt", "Item.kt"), both.drop(2).toSet())
        // An imported top-level function
        assertEquals(listOf("Main.kt", "Other.kt", "Helper.kt"), strategy(3).contexts(File(root, "src/test/kotlin/com/acme/app/OtherTest.kt")).names())
    }

    @Test
    fun `declarations drop private declarations, statements, comments and bodies`() {
        val file = write("A.kts", """
            #!/usr/bin/env kotlin
            /** Doc. */
            open class A(private val a: Int) : Base() {
                constructor(s: String) : this(1) {
                    println(s)
                }
                init { check(a > 0) }
                val lazy by lazy { compute() } // note
                val b: Int get() = a
                private class B
                internal fun f(x: Int): Int = x
            }
            private fun g() = 1
            println(A(1))
        """)
        val declarations = runBlocking { PsiKotlinDeclarationsProvider(JVMDocumentProvider).declarations(file) }
        // The shebang, the doc and trailing comments, the init block, class B, function g and the
        // top-level println are dropped. The constructor loses its body, the delegate's lambda
        // becomes `{}` and the getter keeps only `get()`. The private constructor property stays
        // as part of the class header.
        val expected = "open class A(private val a: Int) : Base() {\n    constructor(s: String) : this(1)\n    val lazy by lazy {}\n" +
            "    val b: Int get()\n    internal fun f(x: Int): Int\n}"
        assertEquals(expected, declarations)
    }

    @Test
    fun `the package index round-trips into the cache and adds directories the search misses`() {
        // Reading the lazy property writes the fixtures before the index is built.
        main
        val index = File(root, "out/index.json")
        KotlinPackageIndexBuilder(root).buildAndDumpTo(index)
        // scripts is listed under com.acme.app because tools.kts declares that package, although
        // the directory path does not match it; build is not listed.
        val expected = mapOf(
            "com.acme.app" to listOf("scripts", "src/main/kotlin/com/acme/app", "src/test/kotlin/com/acme/app"),
            "com.acme.model" to listOf("src/main/kotlin/com/acme/model"),
            "com.acme.util" to listOf("src/main/kotlin/com/acme/util"),
        )
        assertEquals(expected, Json.decodeFromString<Map<String, List<String>>>(index.readText()))

        // populate fills the cache from the index, resolving its relative paths against root and
        // keeping the listed order.
        val cache = Caching.suspendable<String, List<File>>(10).apply { KotlinPackageIndexBuilder.populate(this, root, index) }
        assertEquals(listOf(File(root, "scripts"), File(root, "src/main/kotlin/com/acme/app"), File(root, "src/test/kotlin/com/acme/app")), runBlocking { cache.get("com.acme.app") })
        // The script's directory does not end with the package path: only the index knows it
        assertEquals(listOf("Other.kt", "OtherTest.kt"), strategy(1).contexts(main).names())
        // With the index, tools.kts is placed between Other.kt and OtherTest.kt.
        assertEquals(listOf("Other.kt", "tools.kts", "OtherTest.kt"), strategy(1, index).contexts(main).names())
    }
}
