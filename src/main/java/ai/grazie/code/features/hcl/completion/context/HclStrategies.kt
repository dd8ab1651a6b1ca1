package ai.grazie.code.features.hcl.completion.context

import ai.grazie.code.features.common.completion.context.strategy.LegacyContextCollectionStrategy
import java.io.File

/**
 * HCL has no strategies of its own; it keeps the common ones.
 */
@Suppress("UNUSED_PARAMETER")
fun hclContextCollectionStrategies(root: File): List<LegacyContextCollectionStrategy<File>> = emptyList()
