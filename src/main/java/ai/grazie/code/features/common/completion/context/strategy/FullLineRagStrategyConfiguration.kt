package ai.grazie.code.features.common.completion.context.strategy

import ai.grazie.code.features.common.completion.context.extractor.FullLineRagContextExtractor
import ai.grazie.code.features.common.completion.context.path.PathCollector
import ai.grazie.code.features.common.completion.context.strategy.ContextCollectionStrategy.Configuration.Companion.DEFAULT_CURRENT_FILE_LENGTH_LIMIT

/**
 * Flat settings for the full-line retrieval strategy. The getters below split them into the
 * smaller configuration objects each component takes, so a new field has to be wired into one of
 * them to have any effect.
 */
data class FullLineRagStrategyConfiguration(
    // maximum allowed length of current file content
    val currentFileLengthLimit: Int = DEFAULT_CURRENT_FILE_LENGTH_LIMIT,
    // maximum allowed size of relevant file
    val fileSizeLimit: Long = DEFAULT_FILE_SIZE_LIMIT,
    // path collectors parallelism
    val pathCollectorConcurrency: Int = -1,
    // include chunks from the current file
    val fromTheSameFile: Boolean = DEFAULT_FROM_THE_SAME_FILE,
    // fixed chunk size
    val chunkSize: Int = 8,
    // stride between neighbour chunks
    val chunkStride: Int = 8,
    // whether to drop the last chunk
    val dropLast: Boolean = false,
    // chunk continuation size
    val chunkContinuationSize: Int = 4,
    // metric threshold to allow further chunk processing
    val chunksFilterThreshold: Double = DEFAULT_CHUNKS_FILTER_THRESHOLD,
    // maximum number of chunks after filtering
    val maxChunksToRetrieve: Int = DEFAULT_MAX_CHUNK_TO_RETRIEVE,
    // maximum final number of chunks
    val maxChunksNumber: Int = DEFAULT_MAX_CHUNKS_NUMBER
) {
    /**
     * Defaults shared as constants so callers can refer to them without building an instance.
     */
    companion object {
        const val DEFAULT_FROM_THE_SAME_FILE = false
        const val DEFAULT_CHUNKS_FILTER_THRESHOLD = 0.1
        const val DEFAULT_MAX_CHUNK_TO_RETRIEVE = 1024
        const val DEFAULT_MAX_CHUNKS_NUMBER = 2
    }

    /**
     * Computed on each access, so every read builds a fresh configuration from the current field
     * values.
     */
    val commonStrategyConfiguration: ContextCollectionStrategy.Configuration
        get() = ContextCollectionStrategy.Configuration(
            currentFileLengthLimit = currentFileLengthLimit
        )

    val pathCollectorConfiguration: PathCollector.Configuration
        get() = PathCollector.Configuration(fileSizeLimit = fileSizeLimit)

    /**
     * With the defaults, chunkSize and chunkStride are both 8, so neighbouring chunks touch but do
     * not overlap.
     */
    val extractorConfiguration: FullLineRagContextExtractor.Configuration
        get() = FullLineRagContextExtractor.Configuration(
            chunkSize = chunkSize,
            chunkStride = chunkStride,
            dropLast = dropLast,
            chunkContinuationSize = chunkContinuationSize
        )
}
