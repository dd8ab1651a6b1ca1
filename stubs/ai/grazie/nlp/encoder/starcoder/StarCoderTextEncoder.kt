// Stand-in for the StarCoder tokenizer, whose vocabulary cannot be had here: a deterministic tokenizer
// that splits a text into identifier, digit-run, whitespace-run and single-character pieces and maps each
// piece to a stable id (its String hash code, made non-negative).
package ai.grazie.nlp.encoder.starcoder

import ai.grazie.code.files.jvm.StarCoderLoader
import ai.grazie.model.nlp.encoder.TextEncoder

class StarCoderTextEncoder private constructor() : TextEncoder {
    override fun encode(text: String): IntArray =
        PIECE.findAll(text).map { it.value.hashCode() and 0x7fffffff }.toList().toIntArray()

    companion object {
        private val PIECE = Regex("""(?s)[A-Za-z_][A-Za-z0-9_]*|[0-9]+|\s+|.""")
        private val instance = StarCoderTextEncoder()

        @Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
        suspend fun load(loader: StarCoderLoader): TextEncoder = instance
    }
}
