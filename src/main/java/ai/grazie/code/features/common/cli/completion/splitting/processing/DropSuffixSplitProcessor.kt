package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import kotlin.random.Random

/**
 * Replaces the whole suffix with either a single newline or nothing, each half of the time; the choice is not seeded.
 */
class DropSuffixSplitProcessor : SplitProcessor {
    /**
     * Only the suffix changes, and the choice is unseeded, so repeated runs over the same splits
     * can differ.
     */
    override fun process(split: Split): Split =
        split.copy(parts = split.parts.copy(suffix = if (Random.nextBoolean()) "\n" else ""))
}
