package ai.grazie.text

/**
 * A range of text offsets, [start] inclusive, [endExclusive] exclusive.
 */
data class TextRange(val start: Int, val endExclusive: Int) {
    /**
     * For an empty range (start == endExclusive) this is start - 1, one before start.
     */
    val endInclusive: Int get() = endExclusive - 1
}
