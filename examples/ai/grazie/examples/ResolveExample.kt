/*
 * Picks a local resolve provider and a symbol collector by the language of the file named on the
 * command line. It prints every symbol the collector finds with its offset and line, then each
 * target that the identifier at the caret resolves to. Both objects share the same language and
 * document providers, and any language other than Kotlin, Java or Python ends the process.
 */
package ai.grazie.examples

import ai.grazie.code.features.java.resolve.JavaLocalResolveProvider
import ai.grazie.code.features.java.resolve.JavaSymbolCollector
import ai.grazie.code.features.kotlin.resolve.KotlinLocalResolveProvider
import ai.grazie.code.features.kotlin.resolve.KotlinSymbolCollector
import ai.grazie.code.features.python.resolve.PythonLocalResolveProvider
import ai.grazie.code.features.python.resolve.PythonSymbolCollector
import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.jvm.JVMLanguageProvider
import ai.grazie.code.files.model.Language
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Lists the symbols a Kotlin, Java or Python file declares and resolves the identifier at a caret offset.
 * Usage: ResolveExampleKt <file> <caretOffset>
 */
fun main(args: Array<String>) = runBlocking {
    // Exactly two arguments are accepted; a wrong count, like an unsupported language below, exits
    // with status 2.
    if (args.size != 2) {
        System.err.println("usage: ResolveExampleKt <file> <caretOffset>")
        exitProcess(2)
    }
    val file = File(args[0])
    val caret = args[1].toLong()
    val languages = JVMLanguageProvider
    val documents = JVMDocumentProvider
    val (resolver, collector) = when (val language = languages.language(file)) {
        Language.kotlin -> KotlinLocalResolveProvider(languages, documents) to KotlinSymbolCollector(languages, documents)
        Language.java -> JavaLocalResolveProvider(languages, documents) to JavaSymbolCollector(languages, documents)
        Language.python -> PythonLocalResolveProvider(languages, documents) to PythonSymbolCollector(languages, documents)
        else -> {
            System.err.println("unsupported language: $language")
            exitProcess(2)
        }
    }

    val text = file.readText()
    fun where(offset: Int) = "offset $offset (line ${text.take(offset).count { it == '\n' } + 1})"

    println("Symbols of ${file.name}:")
    collector.collectSymbols(file).forEach { println("  ${it.name} at ${where(it.offset)}") }
    val targets = resolver.resolve(file, caret)
    if (targets.isEmpty()) println("The identifier at offset $caret resolves to nothing in this file.")
    targets.forEach { println("The identifier at offset $caret resolves to ${where(it.offset)}") }
}
