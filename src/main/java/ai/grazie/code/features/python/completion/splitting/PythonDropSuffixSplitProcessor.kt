/*
 * Replaces a split's suffix with either a single newline or an empty string, chosen at random. The
 * split first passes through `PythonImportsDropper.dropExclusiveSuffixImports`, and its prefix and
 * middle are kept from the result.
 */
package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.Split
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.python.completion.importsDropping.PythonImportsDropper
import java.util.Random

class PythonDropSuffixSplitProcessor(
    private var newlineAsSuffixProbability: Double = 0.5
) : SplitProcessor {
    override fun process(split: Split): Split {
        // With the default 0.5, half the calls give "\n"; a probability of 0 always gives "", and
        // 1 always gives "\n".
        val suffix = if (random.nextDouble() < newlineAsSuffixProbability) "\n" else ""
        val splitWithReducedSuffix = PythonImportsDropper.dropExclusiveSuffixImports(split)
        val parts = splitWithReducedSuffix.parts
        return splitWithReducedSuffix.copy(
            parts = Split.Parts(
                parts.prefix,
                parts.middle,
                suffix
            )
        )
    }



    companion object {
        /**
         * All instances share a single unseeded Random.
         */
        private val random = Random()
    }
}
