/*
 * Turns one split into another split.
 */
package ai.grazie.code.features.common.cli.completion.splitting.processing

import ai.grazie.code.features.common.cli.completion.splitting.Split
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile

interface SplitProcessor {
    fun process(split: Split): Split
}

/**
 * The extension match is case-sensitive, so "A.JSONL" does not count.
 */
internal fun Path.isSplitFile(): Boolean = isRegularFile() && extension in setOf("jsonl", "json")
