package ai.grazie.examples.tasks

import ai.grazie.api.gateway.client.api.task.TasksAPIClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.code.features.java.completion.context.JavaAiOneLineCompletionTask
import ai.grazie.code.features.kotlin.completion.context.KotlinAiOneLineCompletionTask
import ai.grazie.code.features.python.completion.context.PythonAiOneLineCompletionTask
import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.nlp.encoder.starcoder.StarCoderTextEncoder
import kotlinx.coroutines.runBlocking
import standin.gateway.startTaskGateway
import java.io.File

/**
 * Prepares the one-line completion call (Kotlin, Python, else all languages) for a file and caret offset in a
 * workspace and runs it through [TasksAPIClient], printing the streamed completion. Without a gateway URL, the
 * task gateway stand-in is started on a free port.
 */
fun main(args: Array<String>) = runBlocking {
    // Three arguments mean a local gateway is started. A fourth argument is used as the gateway
    // URL.
    if (args.size !in 3..4) return@runBlocking println("Usage: CompletionCallExample <workspace root> <file> <offset> [task gateway URL]")
    val (root, file) = File(args[0]) to File(args[1])
    val encoder = StarCoderTextEncoder.load(StarCoderLoader)
    // Every extension other than kt, kts and py gets the Java task.
    val task = when (file.extension) {
        "kt", "kts" -> KotlinAiOneLineCompletionTask(root, encoder)
        "py" -> PythonAiOneLineCompletionTask(root, encoder)
        else -> JavaAiOneLineCompletionTask(root, encoder)
    }
    // A null call ends the run after printing the message.
    val call = task.prepare(file, args[2].toInt()) ?: return@runBlocking println("Cannot read $file")
    println("Call: ${call.id.name.name} ${call.id.tag.tag}, parameters ${call.parameters.attributes.keys.joinToString { it.fqdn }}")

    // Port 0 lets the system choose a free port. The server is only started when no URL was given.
    val server = if (args.size == 3) startTaskGateway(0) else null
    // The `!!` is reached only without a fourth argument, which is exactly when a server was
    // started.
    val url = args.getOrNull(3) ?: "http://127.0.0.1:${server!!.address.port}"
    val client = TasksAPIClient(url, AuthType.User("example-token"), JavaHTTPClient(), AnnotationLogger.None)
    try {
        print("Completion: ")
        // Only text items are printed; every other streamed item is dropped.
        client.execute(call).collect { if (it is TaskStreamText) print(it.content) }
        println()
    } finally {
        // The started server is stopped even when the stream throws.
        server?.stop(0)
    }
}
