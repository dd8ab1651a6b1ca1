package ai.grazie.code.features.common.completion.context.picker

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey

/**
 * Keeps the contexts whose [metricKey] value is at least [threshold], takes the first [preSortLimit] of them, sorts
 * those by the value, highest first, and keeps the first [postSortLimit]. Contexts without the metric are ignored.
 */
class MetricFilteringSortingPicker(
    private val metricKey: MetricKey,
    private val threshold: Double = 0.0,
    private val preSortLimit: Int = Int.MAX_VALUE,
    private val postSortLimit: Int = Int.MAX_VALUE,
) : ContextPicker {
    /**
     * preSortLimit applies in input order before sorting, so a high value past the first
     * preSortLimit qualifying contexts is never ranked. A NaN value fails `>=` and is dropped.
     * getValue cannot miss after the filter, and ties keep input order.
     */
    override fun <Path> pick(contexts: List<CollectedContext<Path>>): List<CollectedContext<Path>> = contexts
        .filter { context -> context.metrics[metricKey]?.let { it >= threshold } == true }
        .take(preSortLimit)
        .sortedByDescending { it.metrics.getValue(metricKey) }
        .take(postSortLimit)
}
