/*
 * Holds the same search and file-length settings as the declarations configuration, but has no
 * declaration options. It splits them into the path-collector configuration and the common
 * strategy configuration in the same way.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import kotlin.time.Duration

/**
 * The defaults are taken from the target configuration types, so a default changes when those
 * types change.
 */
data class PythonImportedModulesAndPackagesStrategyConfiguration(
    val currentFileLengthLimit: Int = ContextCollectionStrategy.Configuration.DEFAULT_CURRENT_FILE_LENGTH_LIMIT,

    val searchEverywhereLimit: Int = PythonImportsPathCollector.Configuration.DEFAULT_SEARCH_EVERYWHERE_LIMIT,
    val searchEverywhereTimeout: Duration = PythonImportsPathCollector.Configuration.DEFAULT_SEARCH_EVERYWHERE_TIMEOUT,
) {
    /**
     * This is recomputed on each read, and its value is excluded from data class equality.
     */
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration get() =
        ContextCollectionStrategy.Configuration(currentFileLengthLimit = currentFileLengthLimit)

    /**
     * A new collector configuration is created on every access. Only searchEverywhereLimit and
     * searchEverywhereTimeout are forwarded.
     */
    val pathCollectorConfiguration: PythonImportsPathCollector.Configuration get() =
        PythonImportsPathCollector.Configuration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
}
