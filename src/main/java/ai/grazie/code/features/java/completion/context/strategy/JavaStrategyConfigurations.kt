/*
 * Holds the settings of the Java context collection strategies as data classes. Each class derives
 * the configurations of the shared pieces it feeds when they are accessed: the common strategy
 * configuration from the current file length limit, the imported path collector's configuration
 * from the search limit and timeout, and, for the IoU class, the path distance collector's
 * configuration from the file size limit. Each getter builds a new object on every access, so a
 * `copy` with changed fields always yields matching derived configurations.
 */
package ai.grazie.code.features.java.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy.Configuration.Companion.DEFAULT_CURRENT_FILE_LENGTH_LIMIT
import ai.grazie.code.features.common.completion.context.strategy.DEFAULT_FILE_SIZE_LIMIT
import ai.grazie.code.features.common.completion.context.strategy.DEFAULT_PRE_SORT_LIMIT
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import kotlin.time.Duration

/**
 * The package-only strategies search no imports, so they carry only the current file length limit.
 */
data class JavaPackageDistanceStrategyConfiguration(val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
}

data class JavaPackageDeclarationsStrategyConfiguration(val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
}

data class JavaImportedDeclarationsStrategyConfiguration(
    val searchEverywhereLimit: Int,
    val searchEverywhereTimeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    /**
     * The search limit and the search timeout are passed by position, in this order, to the
     * imported path collector's configuration.
     */
    val pathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(searchEverywhereLimit, searchEverywhereTimeout)
}

data class JavaPackageAndImportedDeclarationsStrategyConfiguration(
    val searchEverywhereLimit: Int,
    val searchEverywhereTimeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(searchEverywhereLimit, searchEverywhereTimeout)
}

/**
 * @property postSortLimit the number of full files kept: the best one by IoU
 */
data class JavaIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
    val searchEverywhereLimit: Int,
    val searchEverywhereTimeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    val iouThreshold: Double = 0.1,
    val preSortLimit: Int = DEFAULT_PRE_SORT_LIMIT,
    val postSortLimit: Int = 1,
) {
    /**
     * iouThreshold, preSortLimit and postSortLimit are not derived into any configuration here and
     * are read as they stand. With the defaults, one full file is kept, and only if its IoU is at
     * least 0.1.
     */
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    /**
     * The file size limit reaches only the path distance collector's configuration.
     */
    val pathDistanceCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
    val importedPathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(searchEverywhereLimit, searchEverywhereTimeout)
}
