/*
 * Gives Kotlin splits a single post-processing option, DropSuffix, handled by the shared
 * DropSuffixSplitProcessor.
 */
package ai.grazie.code.features.kotlin.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.processing.DropSuffixSplitProcessor
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor

/**
 * A fresh map and processor are built on each call; any strategy other than DropSuffix has no
 * entry.
 */
fun kotlinSplitProcessingStrategies(): Map<SplitProcessingStrategy, SplitProcessor> =
    mapOf(SplitProcessingStrategy.DropSuffix to DropSuffixSplitProcessor())
