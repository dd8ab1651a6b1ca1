/*
 * Configures the shared symbol collector to gather Python declarations of the kinds chosen at
 * construction. By default it gathers every SymbolType. The constructor's symbols set becomes
 * matchedTypes. bindTo builds a separate collector over the same providers with a different set
 * and leaves this one unchanged.
 */
package ai.grazie.code.features.python.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.PythonPsiParser

public class PythonSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    symbols: Set<SymbolType> = SymbolType.values().toSet()
) : CommonSymbolCollector<Path>(languageProvider, documentProvider) {
    override val language: Language = Language.python

    override val identifierType: IElementType = PyTokenTypes.IDENTIFIER

    /**
     * The set is empty, so no node type is skipped.
     */
    override val ignoredTypes: TokenSet = TokenSet.create()

    /**
     * For example, setOf(SymbolType.CLASS) matches only CLASS_DECLARATION, while an empty set
     * matches nothing.
     */
    override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    override suspend fun createParser(): FleetPsiParser = PythonPsiParser()

    public fun bindTo(typesToCollect: Set<SymbolType>): PythonSymbolCollector<Path> =
        PythonSymbolCollector<Path>(
            languageProvider,
            documentProvider,
            typesToCollect
        )

    /**
     * requireNotNull makes enum initialization fail with IllegalArgumentException if the platform
     * element type is null.
     */
    public enum class SymbolType(public val nodeType: IElementType) {
        CLASS(requireNotNull(PyElementTypes.CLASS_DECLARATION) { "CLASS_DECLARATION must not be null" }),
        FUNCTION(requireNotNull(PyElementTypes.FUNCTION_DECLARATION) { "FUNCTION_DECLARATION must not be null" }),
    }
}
