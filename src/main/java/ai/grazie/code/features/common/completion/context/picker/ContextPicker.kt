/*
 * Context pickers decide which collected contexts are kept. A list of pickers is combined by
 * concatenating their selections in picker order and dropping duplicates.
 */
package ai.grazie.code.features.common.completion.context.picker

import ai.grazie.code.features.common.completion.context.CollectedContext

interface ContextPicker {
    /**
     * Generic per call rather than per picker, so one picker instance serves any Path type.
     */
    fun <Path> pick(contexts: List<CollectedContext<Path>>): List<CollectedContext<Path>>
}

/**
 * The selections of all [pickers] in turn, each context once.
 */
fun <Path> List<CollectedContext<Path>>.pick(pickers: List<ContextPicker>): List<CollectedContext<Path>> =
    pickers.flatMap { it.pick(this) }.distinct()

fun allContextPicker(): ContextPicker = object : ContextPicker {
    // Returns the input list itself, not a copy.
    override fun <Path> pick(contexts: List<CollectedContext<Path>>) = contexts
}

fun noContextPicker(): ContextPicker = object : ContextPicker {
    override fun <Path> pick(contexts: List<CollectedContext<Path>>) = emptyList<CollectedContext<Path>>()
}

class ByContextTypePicker(private val contextType: String) : ContextPicker {
    /**
     * Exact, case-sensitive match on the context type string.
     */
    override fun <Path> pick(contexts: List<CollectedContext<Path>>) = contexts.filter { it.contextType == contextType }
}
