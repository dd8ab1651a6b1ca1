/*
 * Groups the settings for the imported-declarations strategy and maps them onto the configuration
 * types that the path collector and the common strategy expect. Each default is copied from those
 * types' own defaults.
 */
package ai.grazie.code.features.python.completion.context.strategy

import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.python.completion.context.path.PythonImportsPathCollector
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import kotlin.time.Duration

/**
 * The search limit and timeout go only to the path collector. The file length limit goes only to
 * the common configuration. declarationOptions is passed to the extractor as it is.
 */
data class PythonImportedModulesAndPackagesDeclarationsStrategyConfiguration(
    val currentFileLengthLimit: Int = ContextCollectionStrategy.Configuration.DEFAULT_CURRENT_FILE_LENGTH_LIMIT,

    val searchEverywhereLimit: Int = PythonImportsPathCollector.Configuration.DEFAULT_SEARCH_EVERYWHERE_LIMIT,
    val searchEverywhereTimeout: Duration = PythonImportsPathCollector.Configuration.DEFAULT_SEARCH_EVERYWHERE_TIMEOUT,

    val declarationOptions: PythonDeclarationsProvider.DeclarationOptions = PythonDeclarationsProvider.DeclarationOptions()
) {
    /**
     * This is a computed getter, so a new Configuration is built on every read. Being declared in
     * the body, it is left out of the data class's equals and copy.
     */
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration get() =
        ContextCollectionStrategy.Configuration(currentFileLengthLimit = currentFileLengthLimit)

    /**
     * This is also rebuilt on every access. It carries only the two search settings.
     */
    val pathCollectorConfiguration: PythonImportsPathCollector.Configuration get() =
        PythonImportsPathCollector.Configuration(
            searchEverywhereLimit = searchEverywhereLimit,
            searchEverywhereTimeout = searchEverywhereTimeout
        )
}
