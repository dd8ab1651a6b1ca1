package ai.grazie.code.insight.model

/**
 * A position in a source file: the offset of a symbol's name identifier.
 */
data class SourcePosition<Path>(val path: Path, val offset: Int)
