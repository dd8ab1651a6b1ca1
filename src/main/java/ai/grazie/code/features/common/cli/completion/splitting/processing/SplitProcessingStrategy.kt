package ai.grazie.code.features.common.cli.completion.splitting.processing

enum class SplitProcessingStrategy {
    /** Applied while splitting (Python), not by split processing. */
    IncludeSimilarFollowingBlocks,
    DropMiddleOnlyImports,
    DropSuffix;

    /**
     * The id is the constant's name, so renaming a constant changes its id.
     */
    val id: String get() = name
}
