/*
 * Tests the notebook splitter end to end. Notebooks are written under in/ and split with the
 * LineBeginning strategy into out/splits.jsonl. Each output line is then decoded as
 * JupyterSplitJson or read as raw JSON. split runs JupyterCellSplitter over
 * JupyterNotebookProcessing::codeCells and returns the output lines.
 */
package ai.grazie.code.features.jupyter.completion.samples

import ai.grazie.code.features.common.cli.completion.splitting.SplittingStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JupyterCellSplitterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The three non-blank code cells of the notebook, one string per cell, in order; every split
     * must rebuild exactly this list.
     */
    private val code = listOf("import os\nx = 1\n", "def f(a):\n    return a + 1\n", "print(f(x))")

    // Markdown and blank code cells are dropped; sources come as line lists or as one string.
    private val notebook = """
        {"cells": [
          {"cell_type": "markdown", "source": ["# Title\n"]},
          {"cell_type": "code", "source": ["import os\n", "x = 1\n"], "outputs": []},
          {"cell_type": "code", "source": ["  \n"], "outputs": []},
          {"cell_type": "markdown", "source": "Some *text*"},
          {"cell_type": "code", "source": ["def f(a):\n", "    return a + 1\n"], "outputs": []},
          {"cell_type": "code", "source": "print(f(x))", "outputs": [{"output_type": "stream", "text": "2\n"}]}
        ], "nbformat": 4}
    """.trimIndent()

    /**
     * Writes the sample notebook unless other text is given; the relative path, including any
     * subdirectory, is placed under in/.
     */
    private fun write(relative: String, text: String = notebook) =
        dir.resolve("in/$relative").apply { parent.createDirectories() }.writeText(text)

    /**
     * By default every split is kept, the seed is 1 and there is no file limit; every test passes
     * the final argument as false.
     */
    private fun split(splitsPerFile: Int = -1, seed: Int? = 1, fileLimit: Int = Int.MAX_VALUE): List<String> {
        val output = dir.resolve("out/splits.jsonl")
        JupyterCellSplitter(JupyterNotebookProcessing::codeCells).split(
            dir.resolve("in"), output, SplittingStrategy.LineBeginning, splitsPerFile, seed, fileLimit, false,
        )
        return output.readLines()
    }

    @Test
    fun `splits rebuild the code cells in order`() {
        write("nb.ipynb")
        val splits = split().map { Json.decodeFromString<JupyterSplitJson>(it) }
        assertTrue(splits.isNotEmpty())
        splits.forEach { s ->
            val middle = s.middleCells.single()
            val rebuilt = s.prefixCells.map { it.source } + (middle.prefix + middle.middle + middle.suffix) +
                s.suffixCells.map { it.source }
            assertEquals(code, rebuilt)
            assertEquals("code", middle.cellType)
            // The stream output "2\n" belongs to the last cell. It is read from the last suffix
            // cell, or from the middle cell when the split falls in the last cell.
            assertEquals("2\n", (s.suffixCells.lastOrNull()?.outputs ?: middle.outputs).single()
                .jsonObject.getValue("text").jsonPrimitive.content)
        }
        // With three code cells, the middle falls at each of the three positions across the
        // splits.
        assertEquals(setOf(0, 1, 2), splits.map { it.prefixCells.size }.toSet())
    }

    @Test
    fun `lines carry the relative path, the strategy and the language`() {
        write("sub/nb.ipynb")
        val line = Json.parseToJsonElement(split().first()).jsonObject
        assertEquals("sub/nb.ipynb", line.getValue("path").jsonPrimitive.content)
        val payload = line.getValue("code-engine").jsonObject
        assertEquals("LineBeginning", payload.getValue("type").jsonPrimitive.content)
        assertEquals("jupyter", payload.getValue("language").jsonPrimitive.content)
        // Only checks that cell entries are serialized under a cell-type key.
        assertTrue("cell-type" in line.getValue("middle-cells").toString())
    }

    @Test
    fun `splits per file, seed and file limit are honoured`() {
        write("a.ipynb")
        write("b.ipynb")
        // A non-notebook file in the same input directory; the assertions below still expect every
        // line to come from a single path.
        write("c.py", "x = 1\n")
        // fileLimit 1 keeps one file, and splitsPerFile 2 takes two lines from it.
        val first = split(splitsPerFile = 2, seed = 7, fileLimit = 1)
        assertEquals(2, first.size)
        assertEquals(1, first.map { Json.decodeFromString<JupyterSplitJson>(it).path }.distinct().size)
        // A second run with seed 7 must give the same lines in the same order.
        assertEquals(first, split(splitsPerFile = 2, seed = 7, fileLimit = 1))
    }

    @Test
    fun `a notebook that is not valid JSON is reported and skipped`() {
        write("good.ipynb")
        write("bad.ipynb", "{ not json")
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // Stderr is redirected with autoflush so that the report about bad.ipynb can be read; the
        // finally block restores it even if splitting throws.
        System.setErr(PrintStream(err, true))
        val lines = try { split() } finally { System.setErr(stderr) }
        assertEquals(setOf("good.ipynb"), lines.map { Json.decodeFromString<JupyterSplitJson>(it).path }.toSet())
        assertTrue("bad.ipynb" in err.toString())
    }
}
