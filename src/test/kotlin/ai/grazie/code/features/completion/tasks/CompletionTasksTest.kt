/*
 * Tests the Kotlin, Java and Python completion tasks. Each test writes a source file with a `|`
 * caret into the temporary directory, calls prepare at the caret offset and reads the prepared
 * call's parameters back as a JSON map. The tasks are rooted at that same directory, so the
 * expected filepath is the file's path relative to it. One StarCoder encoder is shared: it is
 * passed to every task and also counts tokens in the budget checks.
 */
package ai.grazie.code.features.completion.tasks

import ai.grazie.code.features.java.completion.context.JavaAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.context.KotlinAiMultiLineCompletionTask
import ai.grazie.code.features.kotlin.completion.context.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.python.completion.context.PythonAiMultiLineCompletionTask
import ai.grazie.code.features.python.completion.context.PythonAiOneLineCompletionTask
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import ai.grazie.utils.attributes.toDataHolder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CompletionTasksTest {
    @TempDir
    lateinit var dir: File

    /**
     * Loaded by blocking when the test instance is built; JUnit creates one instance per test
     * method by default, so each test loads it once.
     */
    private val encoder = runBlocking { StarCoderTextEncoder.load(StarCoderLoader) }

    /** Writes [text] with its `|` caret removed; returns the file and the caret offset. */
    private fun write(path: String, text: String) =
        File(dir, path).apply { parentFile.mkdirs(); writeText(text.replace("|", "")) } to text.indexOf('|')

    /**
     * Flattens the call's parameter attributes into a map keyed by parameter name. Its values are
     * compared against JsonPrimitive below, and a parameter that was not set reads as null.
     */
    private fun parameters(call: TaskCall) = call.parameters.attributes.toDataHolder().data

    @Test
    fun `prepares the call of each language split at the caret with the path relative to the root`() = runBlocking {
        // The caret index is taken before the `|` is removed. It still matches the stripped text
        // because each sample holds a single `|`: here it is 21, just after `prin`.
        val kt = write("src/app/Main.kt", "fun main() {\n    prin|\n}\n")
        val java = write("src/App.java", "class App {\n    int x = Math.|;\n}\n")
        val py = write("pkg/app.py", "def f():\n    return |\n")
        // Each case pairs a task, its file and its expected model tag with the expected
        // generateIndents. It is true for the multi-line tasks and null, meaning the parameter is
        // absent, for the one-line tasks.
        val cases = listOf(
            Triple(KotlinAiOneLineCompletionTask(dir, encoder), kt, "jet-kt-default") to null,
            Triple(KotlinAiMultiLineCompletionTask(dir, encoder), kt, "jet-kt-default") to true,
            Triple(JavaAiOneLineCompletionTask(dir, encoder), java, "jet-all-default") to null,
            Triple(PythonAiOneLineCompletionTask(dir, encoder), py, "jet-python-default") to null,
            Triple(PythonAiMultiLineCompletionTask(dir, encoder), py, "jet-python-default") to true,
        )
        for ((case, indents) in cases) {
            val (task, source, tag) = case
            val (file, offset) = source
            val call = task.prepare(file, offset)!!
            val text = file.readText()
            val params = parameters(call)
            // One-line and multi-line tasks are expected to share one call name and differ only by
            // tag; Java uses the generic jet-all tag.
            assertEquals("code-one-line-complete" to tag, call.id.name.name to call.id.tag.tag)
            assertEquals(JsonPrimitive(text.substring(0, offset)), params["prefix"])
            assertEquals(JsonPrimitive(text.substring(offset)), params["suffix"])
            // invariantSeparatorsPath always uses `/`, so the expected value is src/app/Main.kt on
            // every platform.
            assertEquals(JsonPrimitive(file.relativeTo(dir).invariantSeparatorsPath), params["filepath"])
            // The message names the tag and the expected flag, so a failure shows which case
            // broke.
            assertEquals(indents?.let(::JsonPrimitive), params["generateIndents"], "$tag multi-line: $indents")
        }
    }

    @Test
    fun `cuts a long prefix to its tail and a long suffix to its head within the token budgets`() = runBlocking {
        // 1000 lines of `val x = 1` before the caret and 500 lines of `f(x)` after it make both
        // sides far longer than their token budgets, so both must be cut.
        val (file, offset) = write("Long.kt", "val x = 1\n".repeat(1000) + "val y = |" + "f(x)\n".repeat(500))
        val task = KotlinAiOneLineCompletionTask(dir, encoder)
        val params = parameters(task.prepare(file, offset)!!)
        val text = file.readText()
        val prefix = params["prefix"]!!.let { (it as JsonPrimitive).content }
        val suffix = params["suffix"]!!.let { (it as JsonPrimitive).content }
        // The kept prefix must be a tail of the text before the caret, and the kept suffix a head
        // of the text after it.
        assertTrue(text.substring(0, offset).endsWith(prefix) && text.substring(offset).startsWith(suffix))
        assertTrue(encoder.encode(prefix).size <= JetAllAiCompletionTask.PREFIX_TOKENS)
        // Adding one more character in front of the kept prefix must go over the budget, so the
        // cut keeps as much as fits. The Kotlin task is checked against the budgets declared on
        // JetAllAiCompletionTask.
        assertTrue(encoder.encode(text.substring(offset - prefix.length - 1, offset)).size > JetAllAiCompletionTask.PREFIX_TOKENS)
        assertTrue(encoder.encode(suffix).size <= JetAllAiCompletionTask.SUFFIX_TOKENS)
        // The same maximality check applies to the suffix, extended by one character at its end.
        assertTrue(encoder.encode(text.substring(offset, offset + suffix.length + 1)).size > JetAllAiCompletionTask.SUFFIX_TOKENS)
    }

    @Test
    fun `a file outside the workspace has no path, a missing file no call, an offset past the end fails`() = runBlocking<Unit> {
        val (file, offset) = write("outside/a.py", "import o|s\n")
        // The task's root is dir/root while the file lies in dir/outside, so the file is outside
        // the workspace.
        val task = PythonAiOneLineCompletionTask(File(dir, "root"), encoder)
        val params = parameters(task.prepare(file, offset)!!)
        assertEquals(JsonPrimitive("import o"), params["prefix"])
        // A file outside the root gets no relative path, so the filepath parameter is left out,
        // while prefix and suffix are still filled.
        assertNull(params["filepath"])
        // A file that does not exist yields null instead of a call.
        assertNull(task.prepare(File(dir, "root/missing.py"), 0))
        // The stripped text "import os\n" has 10 characters, so offset 100 lies past its end and
        // must throw.
        assertFailsWith<IllegalArgumentException> { task.prepare(file, 100) }
    }
}
