/*
 * Holds the settings of the Kotlin context collection strategies, matching the Java ones but with
 * maxFiles and timeout in place of the search limit and timeout. Each class derives the common
 * strategy configuration from the current file length limit when it is accessed. The classes that
 * search imports also derive the imported path collector's configuration, and the IoU class also
 * derives the path distance collector's configuration from the file size limit. Each getter builds
 * a new object on every access, so a changed `copy` always yields matching derived configurations.
 */
package ai.grazie.code.features.kotlin.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy.Configuration.Companion.DEFAULT_CURRENT_FILE_LENGTH_LIMIT
import ai.grazie.code.features.common.completion.context.strategy.DEFAULT_FILE_SIZE_LIMIT
import ai.grazie.code.features.common.completion.context.strategy.DEFAULT_PRE_SORT_LIMIT
import ai.grazie.code.features.java.completion.context.path.JavaImportedPathCollector
import kotlin.time.Duration

// maxFiles and timeout bound the search for imported files; the two package-only strategies take them too but search
// no imports

data class KotlinPackageDistanceStrategyConfiguration(
    val maxFiles: Int,
    val timeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
}

data class KotlinPackageDeclarationsStrategyConfiguration(
    val maxFiles: Int,
    val timeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
}

data class KotlinImportedDeclarationsStrategyConfiguration(
    val maxFiles: Int,
    val timeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    /**
     * maxFiles and timeout are passed by position, in this order, to the imported path collector's
     * configuration, just as the Java classes pass their search limit and timeout.
     */
    val pathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(maxFiles, timeout)
}

data class KotlinPackageAndImportedDeclarationsStrategyConfiguration(
    val maxFiles: Int,
    val timeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(maxFiles, timeout)
}

/**
 * @property postSortLimit the number of full files kept: the best one by IoU
 */
data class KotlinIouFileAndPackageAndImportedDeclarationsStrategyConfiguration(
    val maxFiles: Int,
    val timeout: Duration,
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    val iouThreshold: Double = 0.1,
    val preSortLimit: Int = DEFAULT_PRE_SORT_LIMIT,
    val postSortLimit: Int = 1,
) {
    /**
     * iouThreshold, preSortLimit and postSortLimit are not derived into a configuration. The IoU
     * strategy hands them straight to its metric picker, and with the defaults a full file needs
     * an IoU of at least 0.1 and only one such file is kept.
     */
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    /**
     * The file size limit reaches only the path distance collector's configuration.
     */
    val pathDistanceCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
    val importedPathCollectorConfiguration get() = JavaImportedPathCollector.Configuration(maxFiles, timeout)
}
