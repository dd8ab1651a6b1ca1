package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] filtered by package path.
 * Only values from the matching package are forwarded.
 */
internal class PackagePathFilteredFlow(
    private val source: Flow<Any?>,
    private val packageProvider: KotlinPackageProvider,
    private val packagePath: String,
) : Flow<Any?> {

    /**
     * Filtering happens lazily during collect; values from other packages never reach the
     * downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(PackagePathFilterCollector(collector, packageProvider, packagePath))
    }
}
