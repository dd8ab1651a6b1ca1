package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.text.TextRange

/**
 * Stored as a JVM-wide system property, like [cutPoints]: with it every following line end becomes
 * a cut instead of one random line end.
 */
internal fun randomLineEndings(all: Boolean) {
    // This switch is process-wide: it affects every later splitting in the JVM until cleared.
    if (all) {
        System.setProperty("CE_ALL_RANDOM_LINE_ENDINGS", "true")
    } else {
        // Clearing, rather than setting "false", turns the mode off, because only the property's
        // presence is checked.
        System.clearProperty("CE_ALL_RANDOM_LINE_ENDINGS")
    }
}

/**
 * Any value, not only "true", turns the mode on.
 */
internal fun allRandomLineEndings() = System.getProperty("CE_ALL_RANDOM_LINE_ENDINGS") != null

/**
 * The leading run of adjacent ranges: stops at the first range that does not start where the
 * previous one ended.
 */
internal fun Sequence<TextRange>.takeUntilInterruption(): Sequence<TextRange> = sequence {
    var previous: TextRange? = null
    for (range in this@takeUntilInterruption) {
        if (previous != null && previous.endExclusive != range.start) break
        yield(range)
        previous = range
    }
}
