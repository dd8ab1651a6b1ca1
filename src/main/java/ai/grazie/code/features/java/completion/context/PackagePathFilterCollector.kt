package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider

import kotlinx.coroutines.flow.FlowCollector

class PackagePathFilterCollector<T>(
        private val collector: FlowCollector<T>,

        private val packageProvider: JavaPackageProvider,

        private val packagePath: String
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val packageName = packageProvider.getPackageName(value)

        if (packageName == packagePath) {
            collector.emit(value)
        }
    }
}
