/*
 * Runs the code engine command line end to end on small Python, Kotlin, Java and Jupyter projects
 * written into a temporary directory, then reads back the JSON Lines it writes. Tests cover split,
 * split-processing and context, including a prebuilt index for Java and Kotlin, as well as the
 * strategy listings, the version output and usage errors. Most tests call main directly; the
 * listing and error tests build command trees and use the Clikt test runner to capture stdout,
 * stderr and the status code.
 */
package ai.grazie.code.features.cli

import ai.grazie.code.CODE_ENGINE_VERSION
import ai.grazie.code.files.model.Language
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.testing.test
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CommandsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates parent directories first and ends each file with a line break, which the split
     * checks below expect to reappear in prefix plus middle plus suffix.
     */
    private fun write(relative: String, text: String) =
        dir.resolve(relative).also { it.parent.createDirectories() }.writeText(text + "\n")

    private fun run(vararg args: String) = main(arrayOf(*args))

    /**
     * Every output line must parse as a JSON object; getValue in the helpers below throws on a
     * missing key, which fails the test.
     */
    private fun jsonLines(path: Path): List<JsonObject> = path.readLines().map { Json.parseToJsonElement(it).jsonObject }

    private val JsonObject.ce get() = getValue("code-engine").jsonObject

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Each language gets two files where one imports the other, giving the import-based strategies
     * a target; the notebook imports lib.py beside it.
     */
    private fun projects() {
        write("py/pkg/util.py", "def add(a, b):\n    total = a + b\n    return total")
        write("py/main.py", "from pkg.util import add\n\n\ndef run(x):\n    y = add(x, 1)\n    return y")
        write("kt/src/a/Shapes.kt", "package a\n\nclass Circle(val r: Double) {\n    fun area(): Double {\n        return r * r\n    }\n}")
        write("kt/src/b/Main.kt", "package b\n\nimport a.Circle\n\nfun f(): Double {\n    return Circle(1.0).area()\n}")
        write("java/src/a/Util.java", "package a;\n\npublic class Util {\n    public static int sq(int x) {\n        return x * x;\n    }\n}")
        write("java/src/b/App.java", "package b;\n\nimport a.Util;\n\npublic class App {\n    int f() {\n        return Util.sq(2);\n    }\n}")
        write("nb/lib.py", "def h(v):\n    return v")
        write("nb/a.ipynb", """{"cells": [{"cell_type": "code", "outputs": [], "source": ["import lib\n", "x = 1\n"]},
            {"cell_type": "code", "outputs": [], "source": ["def f(y):\n", "    return y + x\n"]}]}""")
    }

    @Test
    fun `split writes one JSON line per split for each language`() {
        projects()
        for ((language, input) in listOf("python" to "py", "kotlin" to "kt", "java" to "java")) {
            val output = dir.resolve("$language.jsonl")
            // The fixed seed makes the random choice of splits repeatable.
            run(language, "split", "--input", "$dir/$input", "--output", "$output", "--strategy", "LineBeginning", "--seed", "1")
            val splits = jsonLines(output)
            assertTrue(splits.isNotEmpty(), language)
            for (split in splits) {
                val text = dir.resolve(input).resolve(split.str("path")).readText()
                // The three parts must rebuild the full text of the file exactly.
                assertEquals(text, listOf("prefix", "middle", "suffix").joinToString("") { split.str(it) })
                assertEquals(language, split.ce.str("language"))
                assertEquals("LineBeginning", split.ce.str("type"))
            }
        }
        run("jupyter", "split", "--input", "$dir/nb", "--output", "$dir/nb.jsonl", "--strategy", "LineBeginning", "--seed", "1")
        val cells = jsonLines(dir.resolve("nb.jsonl"))
        assertTrue(cells.isNotEmpty())
        // Notebook splits name the notebook file and carry their middles under middle-cells.
        assertTrue(cells.all { it.str("path") == "a.ipynb" && "middle-cells" in it })
    }

    @Test
    fun `split-processing writes processed copies under the output directory`() {
        val line = """{"path": "m.py", "prefix": "a = 1\n", "middle": "b = 2", "suffix": "\nc = 3\n"}"""
        // The same split appears twice, one directory below the input root.
        write("splits/sub/s.jsonl", "$line\n$line")
        for (language in listOf("python", "kotlin")) {
            run(language, "split-processing", "--input", "$dir/splits", "--output", "$dir/$language", "--strategy", "DropSuffix")
            // The output mirrors the relative path of the input, and both lines are kept.
            val processed = jsonLines(dir.resolve("$language/sub/s.jsonl"))
            assertEquals(2, processed.size)
            assertTrue(processed.all { it.ce.str("postprocessing") == "DropSuffix" })
            // DropSuffix leaves the suffix either empty or a single line break.
            assertTrue(processed.all { it.str("suffix") in setOf("", "\n") })
        }
    }

    @Test
    fun `context writes each split's contexts, with a common, a language's own strategy and a prebuilt index`() {
        projects()
        // Writes one split whose middle is the first occurrence of middle in file, runs context on
        // it, checks the path and that the offset equals the prefix length, and returns the
        // context paths.
        fun contexts(language: String, file: String, middle: String, strategy: String, vararg extra: String): List<String> {
            val text = dir.resolve(file).readText()
            val start = text.indexOf(middle)
            // For py/main.py this gives the input directory py and the split path main.py.
            val (input, path) = file.substringBefore('/') to file.substringAfter('/')
            write("splits.jsonl", buildJsonObject {
                put("path", path)
                put("prefix", text.take(start))
                put("middle", middle)
                put("suffix", text.drop(start + middle.length))
            }.toString())
            run(language, "context", "--input", "$dir/$input", "--splits", "$dir/splits.jsonl", "--output", "$dir/c.jsonl", "--strategy", strategy, *extra)
            val line = jsonLines(dir.resolve("c.jsonl")).single()
            assertEquals(path, line.str("path"))
            assertEquals(start, line.str("offset").toInt())
            return line.getValue("contexts").jsonArray.map { it.jsonObject.str("path") }
        }
        // main.py imports add from pkg.util, and both strategies return only that module.
        assertEquals(listOf("pkg/util.py"), contexts("python", "py/main.py", "y = add", "PathDistance"))
        assertEquals(listOf("pkg/util.py"), contexts("python", "py/main.py", "y = add", "ImportedModulesAndPackages"))
        for ((language, file, declaring) in listOf(
            Triple("java", "java/src/b/App.java", "src/a/Util.java"), Triple("kotlin", "kt/src/b/Main.kt", "src/a/Shapes.kt")
        )) {
            val index = dir.resolve("$language.index.json")
            run(language, "build-index", "--input", "$dir/${file.substringBefore('/')}", "--output", "$index")
            // The index maps package a to the one directory that declares it, src/a.
            assertEquals("src/a", Json.parseToJsonElement(index.readText()).jsonObject.getValue("a").jsonArray.single().jsonPrimitive.content)
            // With the index, the context for the first return in the b file is the declaring file
            // in package a.
            assertEquals(listOf(declaring), contexts(language, file, "return", "ImportedDeclarations", "--prebuilt-index", "$index"))
        }
    }

    @Test
    fun `jupyter context reads jupyter splits, the caret in the notebook's code text, and skips a broken notebook`() {
        projects()
        // The broken notebook must not stop the run; it simply contributes no splits.
        write("nb/broken.ipynb", """{"cells": [ broken""")
        run("jupyter", "split", "--input", "$dir/nb", "--output", "$dir/nb.jsonl", "--strategy", "LineBeginning", "--splits-per-file", "-1")
        // This is the code text of the notebook: the source of the first cell, a line break, then
        // the source of the second cell; offsets index into this text.
        val code = "import lib\nx = 1\n\ndef f(y):\n    return y + x\n"
        val splits = jsonLines(dir.resolve("nb.jsonl"))
        for (strategy in listOf("ImportedModulesAndPackages", "PathDistance")) {
            run("jupyter", "context", "--input", "$dir/nb", "--splits", "$dir/nb.jsonl", "--output", "$dir/c.jsonl", "--strategy", strategy)
            val lines = jsonLines(dir.resolve("c.jsonl"))
            assertEquals(splits.size, lines.size)
            for ((split, line) in splits.zip(lines)) {
                // The text of the single middle cell must begin at the reported offset in that
                // code.
                assertTrue(code.startsWith(split.getValue("middle-cells").jsonArray.single().jsonObject.str("middle"), line.str("offset").toInt()))
                assertEquals(listOf("lib.py"), line.getValue("contexts").jsonArray.map { it.jsonObject.str("path") }, strategy)
            }
        }
    }

    @Test
    fun `the current file is not its own context when the root is named in another form`() {
        write("py/pkg/sub/__init__.py", "from . import consts\n\nvalue = consts.X + 1")
        write("py/pkg/sub/consts.py", "X = 1")
        // The split's own file is __init__.py, whose relative import names consts.
        write("s.jsonl", """{"path": "pkg/sub/__init__.py", "prefix": "from . import consts\n\n", "middle": "value", "suffix": ""}""")
        // The root path carries a '.' segment, yet the current file must still be recognised and
        // left out of its own contexts.
        val line = collectContexts(Language.python, Path.of("$dir/./py"), "ImportedModulesAndPackages", dir.resolve("s.jsonl"), configurations = emptyMap<String, Any>())
        val contexts = Json.parseToJsonElement(line.single()).jsonObject.getValue("contexts").jsonArray
        assertEquals(listOf("pkg/sub/consts.py"), contexts.map { it.jsonObject.str("path") })
    }

    @Test
    fun `listings and version`() {
        // Only the listing and version subcommands are attached, and the Clikt test runner
        // captures their stdout.
        val root = CodeEngine().subcommands(ContextCollectionStrategiesCommand(), SplittingStrategiesCommand(), VersionCommand())
        val contextStrategies = root.test("context-collection-strategies").stdout
        assertContains(contextStrategies, "python\n  File: ")
        assertContains(contextStrategies, "  ImportedModulesAndPackages: ")
        assertContains(contextStrategies, "  PackageDistance: ")
        val splittingStrategies = root.test("splitting-strategies").stdout
        assertContains(splittingStrategies, "jupyter\n  BlockBeginning: ")
        assertContains(splittingStrategies, "  FunctionName: ")
        assertFalse("FunctionBody" in splittingStrategies, "internal strategies stay hidden")
        // version prints CODE_ENGINE_VERSION followed by a line break.
        assertEquals("$CODE_ENGINE_VERSION\n", root.test("version").stdout)
    }

    @Test
    fun `a wrong or missing strategy is a usage error`() {
        fun split(language: Language, args: String) =
            LanguageCommand(language).subcommands(SplitCommand(language)).test("split --input $dir --output $dir/o.jsonl $args")
        for ((result, message) in listOf(
            split(Language.python, "--strategy FunctionBody") to "invalid choice: FunctionBody",
            split(Language.jupyter, "--strategy LineBeginning --strategy MiddleOfLine") to "exactly one --strategy",
        )) {
            assertEquals(1, result.statusCode)
            assertContains(result.stderr, message)
        }
    }
}
