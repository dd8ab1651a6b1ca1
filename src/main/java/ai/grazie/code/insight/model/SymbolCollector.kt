package ai.grazie.code.insight.model

/**
 * Collects the symbols a file declares.
 */
interface SymbolCollector<Path> {
    suspend fun isApplicable(path: Path): Boolean

    /**
     * Each offset in the result points at the symbol's name identifier.
     */
    suspend fun collectSymbols(path: Path): List<SymbolDefinition>
}
