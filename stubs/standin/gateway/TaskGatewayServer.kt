// Stand-in for the task gateway server that TasksAPIClient talks to, which cannot be had here. A small
// HTTP server on the loopback address (JDK com.sun.net.httpserver) serving the roster and the V2 and V3
// server-sent-event streams of the task API, computing each answer from the request.
package standin.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress

private const val COMPLETE = "code-one-line-complete"
private const val TONE = "text-change-tone"
private const val YOUTRACK = "youtrack-suggest-fields-for-ticket"

/** Task name to the tags the task builders use; drives both dispatch and the roster. */
private val tasks: Map<String, List<String>> = mapOf(
    COMPLETE to listOf("all", "hcl", "kt", "python", "csharp", "go", "js", "shell").map { "jet-$it-default" },
    TONE to listOf("confident", "friendly", "inclusive", "professional", "technical").map { "llm-grazie-default-$it" } +
        listOf("llm-youtrack-polite", "llm-youtrack-official"),
    YOUTRACK to listOf("default"),
)

private val contractions = mapOf(
    "don't" to "do not", "can't" to "cannot", "won't" to "will not", "it's" to "it is", "isn't" to "is not",
    "i'm" to "I am", "gonna" to "going to", "wanna" to "want to",
)
private val inclusive = mapOf(
    "guys" to "everyone", "he or she" to "they", "manpower" to "workforce", "chairman" to "chairperson",
)

private fun replaceWords(text: String, words: Map<String, String>) = words.entries.fold(text) { acc, (from, to) ->
    acc.replace(Regex("\\b${Regex.escape(from)}\\b", RegexOption.IGNORE_CASE), to)
}

private fun capitalized(text: String) = text.replaceFirstChar { it.uppercaseChar() }

/** Tag suffix to its rewrite of the text. */
private val tones: Map<String, (String) -> String> = mapOf(
    "confident" to { t -> capitalized(t.replace(Regex("\\b(maybe|perhaps|probably|I think),?\\s+", RegexOption.IGNORE_CASE), "")) },
    "friendly" to { t -> "Hi there! $t" },
    "inclusive" to { t -> replaceWords(t, inclusive) },
    "professional" to { t -> replaceWords(t, contractions) },
    "technical" to { t -> t.replace(Regex("\\b\\w*(?:[a-z][A-Z]|_|\\.\\w)(?:\\.?\\w)*")) { "`${it.value}`" } },
    "polite" to { t -> "Hello! $t Thank you." },
    "official" to { t -> "${replaceWords(t, contractions)} Kind regards." },
)

private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")
private val brackets = mapOf('(' to ')', '[' to ']', '{' to '}')

private fun strings(element: JsonElement?): List<String> = when (element) {
    is JsonObject -> element.values.flatMap(::strings)
    is JsonArray -> element.flatMap(::strings)
    is JsonPrimitive -> if (element.isString) listOf(element.content) else emptyList()
    else -> emptyList()
}

/**
 * Completes the prefix's last identifier from the nearest longer identifier starting with it (in the prefix,
 * then in the context's texts), then closes the brackets left open on the last line unless the suffix does.
 */
private fun complete(prefix: String, suffix: String, context: JsonElement?): String {
    val stem = Regex("[A-Za-z_][A-Za-z0-9_]*$").find(prefix)?.value.orEmpty()
    val word = if (stem.isEmpty()) "" else (listOf(prefix.dropLast(stem.length)) + strings(context)).firstNotNullOfOrNull { text ->
        identifier.findAll(text).map { it.value }.lastOrNull { it.length > stem.length && it.startsWith(stem) }
    }.orEmpty()
    val completion = word.drop(stem.length)
    val open = ArrayDeque<Char>()
    for (c in prefix.substringAfterLast('\n') + completion) {
        if (c in brackets) open.addLast(brackets.getValue(c)) else if (c == open.lastOrNull()) open.removeLast()
    }
    val closers = open.reversed().joinToString("")
    return completion + if (suffix.trimStart().startsWith(closers)) "" else closers
}

/**
 * One line per field naming the available values that the ticket's summary or description mentions (case-insensitive,
 * whole words), at most one unless the field is multi-valued; fields with none are left out.
 */
private fun suggestFields(fields: JsonArray, ticket: JsonObject): String {
    val text = ticket.text("summary") + "\n" + ticket.text("description")
    return fields.map { it.jsonObject }.joinToString("") { field ->
        val named = field.getValue("availableValues").jsonArray.map { it.jsonObject.text("name") }
            .filter { Regex("\\b${Regex.escape(it)}\\b", RegexOption.IGNORE_CASE).containsMatchIn(text) }
        val values = if ((field["isMulti"] as? JsonPrimitive)?.booleanOrNull == true) named else named.take(1)
        if (values.isEmpty()) "" else "${field.text("name")}: ${values.joinToString(", ")}\n"
    }
}

private class TaskFailure(message: String) : Exception(message)

private fun JsonObject.text(key: String) =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw TaskFailure("Missing parameter '$key'")

private inline fun <reified T : JsonElement> JsonObject.element(key: String) =
    this[key] as? T ?: throw TaskFailure("Missing parameter '$key'")

/** The answer's content chunks for the task, tag and parameters. */
private fun answer(task: String, tag: String, parameters: JsonObject): List<String> {
    if (tag !in tasks[task].orEmpty()) throw TaskFailure("Unknown task '$task' with tag '$tag'")
    return when (task) {
        COMPLETE -> complete(parameters.text("prefix"), parameters.text("suffix"), parameters["context"]).chunked(4)
        else -> Regex("\\S+\\s*").findAll(
            if (task == YOUTRACK) suggestFields(parameters.element("fields"), parameters.element("ticket"))
            else tones.getValue(tag.substringAfterLast('-'))(parameters.text("text"))
        ).map { it.value }.toList()
    }
}

private fun event(type: String, vararg fields: Pair<String, JsonElement>) =
    "data: ${JsonObject(mapOf("type" to JsonPrimitive(type)) + fields)}\n\n".encodeToByteArray()

private fun exceptionEvent(type: String, message: String): ByteArray {
    val field = when (type.substringAfterLast('.')) {
        "timeout" -> "message"
        "error" -> "errorMessage"
        else -> "reason"
    }
    return event(type, field to JsonPrimitive(message))
}

private fun HttpExchange.reply(status: Int, body: String, contentType: String = "text/plain") {
    val bytes = body.encodeToByteArray()
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}

private fun stream(exchange: HttpExchange, v3: Boolean) {
    val (task, tag, parameters) = try {
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val parameters = body.getValue("parameters").jsonObject
        if (v3) Triple(body.getValue("task").jsonPrimitive.content, exchange.requestHeaders.getFirst("Grazie-Task-Tag") ?: "default", parameters)
        else body.getValue("id").jsonObject.let { Triple(it.getValue("name").jsonPrimitive.content, it.getValue("tag").jsonPrimitive.content, parameters) }
    } catch (e: Exception) {
        return exchange.reply(400, "Unreadable request body: ${e.message}")
    }
    exchange.responseHeaders.set("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    val out = exchange.responseBody
    fun send(event: ByteArray) = out.write(event).also { out.flush() }
    val chunks = try {
        answer(task, tag, parameters)
    } catch (e: TaskFailure) {
        return send(exceptionEvent("exception.v2.error", e.message!!))
    }
    val fail = exchange.requestHeaders.getFirst("Standin-Fail")
    for ((i, chunk) in chunks.withIndex()) {
        send(event("Content", "content" to JsonPrimitive(chunk)))
        if (i == 0 && fail != null) return send(exceptionEvent(fail, "Failure requested by Standin-Fail"))
    }
    val length = chunks.sumOf { it.length }
    send(event("QuotaMetadata", "updated" to JsonPrimitive(System.currentTimeMillis()), "spent" to JsonPrimitive(length)))
    val details = if ((parameters["provideGenerationDetails"] as? JsonPrimitive)?.booleanOrNull == true)
        mapOf("generationDetails" to JsonObject(mapOf("chunks" to JsonPrimitive(chunks.size), "length" to JsonPrimitive(length))))
    else emptyMap()
    val attributes = mapOf(
        "task" to JsonPrimitive(task), "tag" to JsonPrimitive(tag),
        "parameters" to JsonArray(parameters.keys.map(::JsonPrimitive)),
    ) + details
    send(event("ExecutionMetadata", "attributes" to JsonObject(attributes)))
    if (v3) {
        send(event("TokenUsage", "tokens" to JsonPrimitive(chunks.size)))
        send(event("FinishMetadata", "reason" to JsonPrimitive("stop")))
    }
}

private fun handle(exchange: HttpExchange) {
    val method = when (exchange.requestURI.path) {
        "/task/roster" -> "GET"
        "/task/stream/v2", "/task/stream/v3" -> "POST"
        else -> return exchange.reply(404, "No such path")
    }
    if (exchange.requestMethod != method) return exchange.reply(405, "Use $method")
    if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true)
        return exchange.reply(401, "Missing bearer token")
    when (exchange.requestURI.path) {
        "/task/roster" -> exchange.reply(200, JsonObject(mapOf("ids" to JsonArray(tasks.flatMap { (name, tags) ->
            tags.map { JsonObject(mapOf("name" to JsonPrimitive(name), "tag" to JsonPrimitive(it))) }
        }))).toString(), "application/json")
        else -> stream(exchange, v3 = exchange.requestURI.path.endsWith("v3"))
    }
}

fun startTaskGateway(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use(::handle) }
        start()
    }

/** Starts the stand-in on the port given as the first argument (0 or none: a free port) and prints its URL. */
fun main(args: Array<String>) {
    val server = startTaskGateway(args.firstOrNull()?.toInt() ?: 0)
    println("Task gateway stand-in listening at http://127.0.0.1:${server.address.port}")
}
