/*
 * Holds the settings of one splitting run: language set, input directory, output file and file
 * limit, plus per-file split settings that fileConfiguration copies into a File. The constructor
 * rejects an empty strategy list. Each random property builds a seeded Random once, on first use,
 * or uses Random.Default when seed is null.
 */
package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.model.LanguageSet
import java.nio.file.Path
import kotlin.random.Random

data class SplittingConfiguration(
  val languageSet: LanguageSet,
  val inputDirectory: Path,
  val outputFile: Path,
  val strategies: List<SplittingStrategy>,
  val splitsPerFile: Int = DEFAULT_SPLITS_PER_FILE,
  val fileLimit: Int = DEFAULT_FILE_LIMIT,
  val seed: Int?,
  val fastForwardNewlines: Boolean = DEFAULT_FAST_FORWARD_NEWLINES,
  val emptyMiddleProbability: Double = DEFAULT_EMPTY_MIDDLE_PROBABILITY,
  val hangingMiddleProbability: Double = DEFAULT_HANGING_MIDDLE_PROBABILITY,
  val endStrategy: SplittingEndStrategy = SplittingEndStrategy.All,
  val privateDataMarkers: Set<String> = PRIVATE_DATA_MARKERS
) {
  companion object {
    const val DEFAULT_SPLITS_PER_FILE: Int = 10
    const val DEFAULT_FILE_LIMIT: Int = Int.MAX_VALUE
    const val DEFAULT_FAST_FORWARD_NEWLINES: Boolean = false
    const val DEFAULT_EMPTY_MIDDLE_PROBABILITY: Double = 0.05
    const val DEFAULT_HANGING_MIDDLE_PROBABILITY: Double = 0.05

    /**
     * Default markers; splitFileText drops any cut whose middle contains one of them.
     */
    val PRIVATE_DATA_MARKERS = setOf(
      "<EMAIL>", "<KEY>", "<NAME>", "<PASSWORD>", "<IP_ADDRESS>", "<USERNAME>"
    )
  }

  /**
   * Lazy, so every read returns the same generator, and a given seed repeats the same sequence.
   */
  val random: Random by lazy { seed?.let { Random(it) } ?: Random.Default }
  /**
   * Built once; its random is a separate Random, so it starts the same sequence as random above
   * but does not share its state.
   */
  val fileConfiguration: File by lazy {
    File(strategies, splitsPerFile, seed, fastForwardNewlines, emptyMiddleProbability, hangingMiddleProbability,
         endStrategy, privateDataMarkers)
  }

  init {
    require(strategies.isNotEmpty()) {
      "Splitting strategy is not provided"
    }
  }

  class File(
    val strategies: List<SplittingStrategy>,
    val splitsPerFile: Int = DEFAULT_SPLITS_PER_FILE,
    val seed: Int?,
    val fastForwardNewlines: Boolean = DEFAULT_FAST_FORWARD_NEWLINES,
    val emptyMiddleProbability: Double = DEFAULT_EMPTY_MIDDLE_PROBABILITY,
    val hangingMiddleProbability: Double = DEFAULT_HANGING_MIDDLE_PROBABILITY,
    val endStrategy: SplittingEndStrategy = SplittingEndStrategy.All,
    val privateDataMarkers: Set<String> = PRIVATE_DATA_MARKERS
  ) {
    val random: Random by lazy { seed?.let { Random(it) } ?: Random.Default }
  }
}
