/*
 * Per-strategy settings holders with defaults. Each one exposes its current-file limit as a
 * ContextCollectionStrategy.Configuration and, where files are collected, its size limit as a
 * PathCollector.Configuration. These derived objects are rebuilt on every property read from the
 * immutable fields.
 */
package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy.Configuration.Companion.DEFAULT_CURRENT_FILE_LENGTH_LIMIT

/**
 * Has only a current-file length limit and offers no path-collector configuration.
 */
data class FileStrategyConfiguration(val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
}

data class DirectoryStrategyConfiguration(
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
}

/**
 * Same fields and derived configurations as DirectoryStrategyConfiguration; the two types differ
 * only in name.
 */
data class PathDistanceStrategyConfiguration(
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
}

/**
 * iouThreshold and preSortLimit go into neither derived configuration; they are carried here only
 * as values.
 */
data class IntersectionOverUnionStrategyConfiguration(
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    val iouThreshold: Double = 0.0,
    val preSortLimit: Int = DEFAULT_PRE_SORT_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
}

/**
 * @property maxIndexSize the number of files the TF-IDF index may hold
 */
data class TFIDFStrategyConfiguration(
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    val maxIndexSize: Int = 20,
    val tfidfThreshold: Double = 0.0,
    val preSortLimit: Int = DEFAULT_PRE_SORT_LIMIT,
) {
    /**
     * maxIndexSize, tfidfThreshold and preSortLimit are likewise left out of both derived
     * configurations.
     */
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    val pathCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit)
}

/**
 * iouWindowSize, iouThreshold and preSortLimit stay out of the derived configurations, like the
 * other metric settings.
 */
data class RecentFilesSnippetsStrategyConfiguration(
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    val recentFilesLimit: Int = 20,
    val iouWindowSize: Int = 20,
    val iouThreshold: Double = 0.0,
    val preSortLimit: Int = DEFAULT_PRE_SORT_LIMIT,
) {
    val commonStrategyConfiguration get() = ContextCollectionStrategy.Configuration(currentFileLengthLimit)
    /**
     * This is the only configuration here that passes a limit to the path collector, namely
     * recentFilesLimit.
     */
    val pathCollectorConfiguration get() = PathCollector.Configuration(fileSizeLimit, limit = recentFilesLimit)
}

/**
 * Shared default for every fileSizeLimit above.
 */
internal const val DEFAULT_FILE_SIZE_LIMIT: Long = 102400
/**
 * Shared default preSortLimit for the IoU, TF-IDF and recent-file snippet configurations.
 */
internal const val DEFAULT_PRE_SORT_LIMIT: Int = 50
