package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.features.kotlin.completion.context.providers.KotlinPackageProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only entries from a flow whose package name equals a specific package path.
 */
internal class PackagePathFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val packageProvider: KotlinPackageProvider,
    private val packagePath: String,
) : FlowCollector<T> {

    /**
     * The package name is looked up for every value; a null name never equals packagePath, so that
     * value is dropped.
     */
    override suspend fun emit(value: T) {
        val name = packageProvider.getPackageName(value)
        if (name == packagePath)
            collector.emit(value)
    }
}
