/*
 * Finds split files under a directory and reprocesses a random fraction of splits, tagging each
 * processed split with the strategy id.
 */
package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.walk
import kotlin.random.Random

/**
 * Walks the tree recursively and lazily.
 */
@OptIn(ExperimentalPathApi::class)
fun selectSplitFiles(inputDirectory: Path): Sequence<Path> = inputDirectory.walk().filter { it.isSplitFile() }

/**
 * A fixed seed repeats the selection; each split draws once, so fraction 0 processes none and 1
 * processes all.
 */
fun processSplits(
    splits: Sequence<Split>,
    strategy: SplitProcessingStrategy,
    processor: SplitProcessor,
    fraction: Double,
    seed: Int = 0,
): Sequence<Split> =
    Random(seed).let { random ->
        splits.map { split ->
            if (random.nextDouble() < fraction) processor.process(split).copy(postprocessing = strategy.id) else split
        }
    }
