/*
 * Forwards each value, which must be a map entry, to the wrapped collector unless its key equals
 * the excluded package.
 */
package ai.grazie.code.features.java.completion.context

import kotlinx.coroutines.flow.FlowCollector

class ExcludingPackageCollector<T>(
        private val collector: FlowCollector<T>,

        private val excludingPackage: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Non-entry values or non-String keys throw ClassCastException; a null key always passes.
        val packagePath = (value as Map.Entry<*, *>).key as String?
        if (packagePath != excludingPackage) {
            collector.emit(value)
        }
    }
}
