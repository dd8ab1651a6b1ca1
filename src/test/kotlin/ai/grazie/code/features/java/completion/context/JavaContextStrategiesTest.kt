/*
 * Tests the Java context collection strategies, the Java declaration extractor and the Java
 * package index on a small project written under the temporary root. Reading the lazy main
 * property writes every fixture file and returns Main.java, so a test must touch main before it
 * relies on the other files. A strategy is picked by its position in the list from
 * javaContextCollectionStrategies and run through contexts, which collects what it emits for a
 * file at offset 0. The last test builds the index as JSON, loads it into a cache and checks that
 * the current-package path collector answers from that cache without any search.
 */
package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import ai.grazie.code.features.java.completion.JavaPackageIndexBuilder
import ai.grazie.code.features.java.completion.context.path.JavaCurrentPackagePathCollector
import ai.grazie.code.features.java.completion.context.providers.PsiJavaDeclarationsProvider
import ai.grazie.code.features.java.completion.context.providers.RegexJavaPackageProvider
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMFileSystemProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.TextSearchProvider
import ai.grazie.code.insight.jvm.JVMWorkspaceProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.utils.cache.Caching
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JavaContextStrategiesTest {
    @TempDir
    lateinit var root: File

    /**
     * trimIndent lets the fixtures be written as indented raw strings; parent directories are
     * created before writing.
     */
    private fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text.trimIndent()) }

    /**
     * The fixtures cover same-package files in the main and test roots, two other packages, a
     * non-Java file, a build output and a file with no package line. The expected results below
     * leave out README.txt and build/Generated.java.
     */
    private val main by lazy {
        write("src/main/java/com/acme/app/Other.java", """
            package com.acme.app;

            public class Other {
                public int x() { return 1; }
                private void hidden() {}
            }
        """)
        write("src/test/java/com/acme/app/OtherTest.java", """
            package com.acme.app;

            public class OtherTest {
                public static void main(String[] args) {
                    System.out.println(Helper.help("x"));
                }
            }
        """)
        write("src/main/java/com/acme/util/Helper.java", """
            package com.acme.util;

            public class Helper {
                private int secret;
                public static String help(String s) { return s; }
            }
        """)
        write("src/main/java/com/acme/model/Item.java", "package com.acme.model;\n\npublic class Item {}")
        // It has the app package line but is not a .java file; no strategy result below includes
        // it.
        write("src/main/java/com/acme/app/README.txt", "package com.acme.app;")
        // A Java file of the app package under build instead of a source root; it is missing from
        // every expected result and from the index.
        write("build/com/acme/app/Generated.java", "package com.acme.app;\n\npublic class Generated {}")
        // It has no package line, so it is in the default package. It imports Helper, which the
        // last assertion of the declarations test relies on.
        write("Default.java", "import com.acme.util.Helper;\n\nclass Default {}")
        write("src/main/java/com/acme/app/Main.java", """
            package com.acme.app;

            import com.acme.util.Helper;
            import com.acme.model.*;
            import static com.acme.util.Helper.help;

            public class Main {
                public static void main(String[] args) {
                    System.out.println(Helper.help("x"));
                }
            }
        """)
    }

    /**
     * As the tests use them, index 0 is package distance, 1 package declarations, 2 imported
     * declarations, 3 both of these and 4 the iou strategy.
     */
    private fun strategy(index: Int) = javaContextCollectionStrategies(root, null)[index]

    // The first two runs warm up: the strategies stop scoring after 300 ms, which a cold or busy JVM can exceed
    private fun LegacyContextCollectionStrategy<File>.contexts(file: File): List<CollectedContext<File>> = runBlocking {
        // Only the list from the third run is returned; the two earlier lists are discarded.
        repeat(2) { flow { emitContexts(file, 0) }.toList() }
        flow { emitContexts(file, 0) }.toList()
    }

    private fun List<CollectedContext<File>>.names() = map { it.path.name }

    @Test
    fun `package distance gives same-package files first, then nearer ones, Java only`() {
        val names = strategy(0).contexts(main).names()
        // Same-package files come first: here Other.java from the main root, then OtherTest.java
        // from the test root.
        assertEquals(listOf("Other.java", "OtherTest.java"), names.take(2))
        // Main.java itself is never returned, while Default.java of the default package is still
        // among the farther Java files.
        assertEquals(setOf("Other.java", "OtherTest.java", "Helper.java", "Item.java", "Default.java"), names.toSet())
    }

    @Test
    fun `declarations of the package and of imported classes`() {
        // Expected declaration texts: public members keep their signatures with bodies removed,
        // while hidden() and the private field secret are dropped.
        val other = "public class Other {\n    public int x();\n}"
        val helper = "public class Helper {\n    public static String help(String s);\n}"
        val packageDeclarations = strategy(1).contexts(main)
        // Only the two same-package files are given; the current file Main.java is left out.
        assertEquals(listOf("Other.java", "OtherTest.java"), packageDeclarations.names())
        assertEquals(other, packageDeclarations[0].text)
        // An explicit, a static and a wildcard import
        val imported = strategy(2).contexts(main).associate { it.path.name to it.text }
        // The wildcard import of com.acme.model brings in Item.java, whose empty class is kept
        // exactly as written.
        assertEquals(mapOf("Helper.java" to helper, "Item.java" to "public class Item {}"), imported)
        // Strategy 3 is expected to give the package declarations first, then the imported ones in
        // any order.
        val both = strategy(3).contexts(main).names()
        assertEquals(listOf("Other.java", "OtherTest.java"), both.take(2))
        assertEquals(setOf("Helper.java", "Item.java"), both.drop(2).toSet())
        // A file of the default package
        assertEquals(listOf(helper), strategy(3).contexts(File(root, "Default.java")).map { it.text })
    }

    @Test
    fun `iou strategy gives the one best full file and the declarations`() {
        val contexts = strategy(4).contexts(main)
        // contextType separates full-file contexts from declaration contexts. OtherTest.java,
        // whose main body matches Main.java's, must be the only full file.
        assertEquals(listOf("OtherTest.java"), contexts.filter { it.contextType == "FullFile" }.names())
        // The declarations still cover both the same-package and the imported files.
        assertEquals(setOf("Other.java", "OtherTest.java", "Helper.java", "Item.java"), contexts.filter { it.contextType == "JavaDeclarations" }.names().toSet())
    }

    @Test
    fun `declarations drop private members, comments and bodies`() {
        val file = write("A.java", """
            /** Doc. */
            public interface A {
                int f(); // note
                default int g() { return 1; }
                private static class B {}
                class C { C() { super(); } static { init(); } }
            }
        """)
        val declarations = runBlocking { PsiJavaDeclarationsProvider(JVMDocumentProvider).declarations(file) }
        // The doc comment, the trailing comment and the private nested class B are removed. A
        // default method keeps its modifier without a body, a constructor is cut to `C();` and a
        // static initializer becomes an empty `static {}`.
        assertEquals("public interface A {\n    int f();\n    default int g();\n    class C { C(); static {} }\n}", declarations)
    }

    @Test
    fun `the package index gives the package directories without a search`() {
        // Reading the lazy property writes the fixtures before the index is built.
        main
        val index = File(root, "out/index.json")
        JavaPackageIndexBuilder(root).buildAndDumpTo(index)
        // Keys are package names and values are directories relative to the root, written with
        // `/`. The build directory is not listed, and Default.java has no package, so it gives no
        // entry.
        val expected = mapOf(
            "com.acme.app" to listOf("src/main/java/com/acme/app", "src/test/java/com/acme/app"),
            "com.acme.model" to listOf("src/main/java/com/acme/model"),
            "com.acme.util" to listOf("src/main/java/com/acme/util"),
        )
        assertEquals(expected, Json.decodeFromString<Map<String, List<String>>>(index.readText()))

        // A suspendable cache from package name to directories, filled only by populate below.
        val cache = Caching.suspendable<String, List<File>>(10)
        JavaPackageIndexBuilder.populate(cache, root, index)
        // Both search interfaces throw if they are called, so the collector passes only if it
        // takes the package directories from the cache.
        val noSearch = object : TextSearchProvider.Plain<File>, WorkspaceProvider.FileSearch<File> {
            override suspend fun searchEverywhere(query: String): Flow<TextSearchProvider.Occurrence<File>> = flow { error("searched") }
            override suspend fun searchFiles(components: List<String>, type: WorkspaceProvider.FileSearch.Type, limit: Int): Flow<File> = flow { error("searched") }
        }
        val collector: PathCollector<File> = JavaCurrentPackagePathCollector(
            JVMLanguageProvider, JVMFileSystemProvider.Select, JVMFileSystemProvider.Read, noSearch,
            JVMWorkspaceProvider(setOf(root)), noSearch, RegexJavaPackageProvider(JVMDocumentProvider), cache,
        )
        // emitPaths runs inside a flow builder so that the paths it emits can be collected into a
        // list.
        val paths = runBlocking { flow<ContextPath<File>> { with(collector) { emitPaths(main, 0) } }.toList() }
        assertEquals(listOf("Other.java", "OtherTest.java"), paths.map { it.path.name })
        // populate resolves the index's relative paths against root, giving the absolute util
        // directory.
        assertEquals(listOf(File(root, "src/main/java/com/acme/util")), runBlocking { cache.get("com.acme.util") })
    }
}
