@file:Suppress("DEPRECATION")

package ai.grazie.examples.tasks

import ai.grazie.api.gateway.client.api.task.TasksAPIClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.task.library.code.CodeOneLineCompleteTask
import ai.grazie.model.task.library.text.TextChangeToneTask
import ai.grazie.model.task.library.v2.text.youtrack.Field
import ai.grazie.model.task.library.v2.text.youtrack.SuggestFieldsForTicket
import ai.grazie.model.task.library.v2.text.youtrack.Ticket
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.runBlocking

/**
 * Runs the task library against the task gateway at the URL given as the only argument: lists the roster, changes
 * the tone of a text (V2 call), suggests the fields of a YouTrack ticket (V2 call) and completes a line of Kotlin (V3
 * call), printing every streamed item.
 */
fun main(args: Array<String>) = runBlocking {
    // Anything other than exactly one argument prints the usage.
    val url = args.singleOrNull() ?: return@runBlocking println("Usage: TasksExample <task gateway URL>")
    // Each request the client sends is printed with a "> " prefix.
    val client = TasksAPIClient(url, AuthType.User("example-token"), JavaHTTPClient(), AnnotationLogger { println("> $it") })

    println("Roster:")
    // Sorting by "name:tag" keeps the roster output in the same order between runs.
    client.roster().ids.sortedBy { "${it.name.name}:${it.tag.tag}" }.forEach { println("  ${it.name.name} ${it.tag.tag}") }

    println("Confident tone (V2):")
    client.execute(TextChangeToneTask.confident("I think the build is broken, maybe check it.", "en")).collect { println("  $it") }

    println("YouTrack ticket fields (V2):")
    // Every value gets an empty second field.
    fun values(vararg names: String) = names.map { Field.Value(it, "") }.toTypedArray()
    val fields = arrayOf(
        Field("Priority", "How urgent the ticket is", false, false, values("Normal"), values("Critical", "Normal", "Minor")),
        Field("Subsystem", "Affected parts", true, true, emptyArray(), values("Build", "Editor", "Network")),
    )
    val ticket = Ticket("Critical: the build hangs", "The editor freezes while the build runs, until I restart it.")
    client.execute(SuggestFieldsForTicket.default(fields, ticket)).collect { println("  $it") }

    println("Kotlin completion (V3):")
    // A V3 call takes its parameters as a DataHolder keyed by name. Here these are the code before
    // and after the caret.
    val parameters = DataHolder.build {
        text("prefix", "val greeting = \"hi\"\nprintln(gree")
        text("suffix", "\n")
        bool("provideGenerationDetails", true)
    }
    // Passing the task name and tag with raw parameters, instead of a task object, selects the V3
    // call.
    client.execute(CodeOneLineCompleteTask.name, CodeOneLineCompleteTask.Jet.Kotlin.Default.tag, parameters).collect { println("  $it") }
}
