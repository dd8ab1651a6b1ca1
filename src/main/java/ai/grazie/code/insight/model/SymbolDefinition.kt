package ai.grazie.code.insight.model

/**
 * A symbol declared in a file, at the offset of its name identifier.
 */
data class SymbolDefinition(val name: String, val offset: Int)
