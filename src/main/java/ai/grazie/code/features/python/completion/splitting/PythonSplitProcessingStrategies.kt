package ai.grazie.code.features.python.completion.splitting

import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessingStrategy
import ai.grazie.code.features.common.cli.completion.splitting.processing.SplitProcessor
import ai.grazie.code.features.python.completion.importsDropping.PythonImportsDropper

/**
 * Maps each split processing strategy to the processor Python uses for it; a strategy not listed
 * here has no Python processor.
 */
fun pythonSplitProcessingStrategies(): Map<SplitProcessingStrategy, SplitProcessor> = mapOf(
    SplitProcessingStrategy.DropMiddleOnlyImports to PythonImportsDropper,
    SplitProcessingStrategy.DropSuffix to PythonDropSuffixSplitProcessor(),
)
