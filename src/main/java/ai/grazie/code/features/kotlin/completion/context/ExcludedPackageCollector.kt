package ai.grazie.code.features.kotlin.completion.context

import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters out entries from a flow whose key is the excluded package.
 */
internal class ExcludedPackageCollector<T>(
    private val collector: FlowCollector<T>,
    private val excludingPackage: String,
) : FlowCollector<T> {
    /**
     * Every value must be a Map.Entry with a String or null key; any other value throws
     * ClassCastException here.
     */
    override suspend fun emit(value: T) {
        val entry = value as Map.Entry<*, *>
        if (entry.key as String? != excludingPackage)
            collector.emit(value)
    }
}
