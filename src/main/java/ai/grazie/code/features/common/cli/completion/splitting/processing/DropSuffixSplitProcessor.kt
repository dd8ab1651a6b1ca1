package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import kotlin.random.Random

/**
 * Replaces the whole suffix with either a single newline or nothing; the choice is not seeded.
 */
class DropSuffixSplitProcessor(
    private val newlineAsSuffixProbability: Double = 0.5,
) : SplitProcessor {
    override fun process(split: Split): Split {
        val suffix = if (Random.nextDouble() < newlineAsSuffixProbability) "\n" else ""
        return split.copy(parts = split.parts.copy(suffix = suffix))
    }
}
