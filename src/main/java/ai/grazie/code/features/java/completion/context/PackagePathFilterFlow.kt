package ai.grazie.code.features.java.completion.context

import ai.grazie.code.features.java.completion.context.providers.JavaPackageProvider

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PackagePathFilterFlow<T>(
        private val flow: Flow<T>,

        private val packageProvider: JavaPackageProvider,

        private val packagePath: String
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        flow.collect(
                PackagePathFilterCollector(
                        collector = collector,

                        packageProvider = packageProvider,

                        packagePath = packagePath
                )
        )
    }
}
