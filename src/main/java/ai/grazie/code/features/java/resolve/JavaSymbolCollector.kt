/*
 * Adapts the shared symbol collector to Java. The collector matches only the chosen symbol kinds
 * (class, method, field) and passes package statements, import lists and code blocks to the base
 * class as ignored types. It also rejects any declaration that carries a `private` modifier. The
 * set of kinds is fixed when the collector is built, so `bindTo` makes a new collector over the
 * same providers when another set is needed.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

class JavaSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    private val documentProvider: DocumentProvider<Path, *>,
    symbols: Set<SymbolType> = SymbolType.values().toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider) {
    /**
     * Each kind maps to the PSI node type that `matchedTypes` is built from; the constructor
     * collects all three by default.
     */
    enum class SymbolType(val nodeType: IElementType) {
        CLASS(JavaElementType.CLASS),
        METHOD(JavaElementType.METHOD),
        FIELD(JavaElementType.FIELD),
    }

    override val language: Language = Language.java

    override suspend fun createParser() = JavaPsiParser()

    override val identifierType: IElementType = JavaTokenType.IDENTIFIER

    override val ignoredTypes = TokenSet.create(
        JavaElementType.BASIC_PACKAGE_STATEMENT,
        JavaElementType.BASIC_IMPORT_LIST,
        JavaElementType.BASIC_CODE_BLOCK
    )

    /**
     * A node passes only if the base filter accepts it and its first modifier list has no direct
     * `private` child. A declaration with no modifier list passes. For example, `private int x;`
     * is dropped and `int x;` is kept.
     */
    override fun nodeFilter(node: SyntaxNode) =
        super.nodeFilter(node)
                && node.findFirstChild(JavaElementType.BASIC_MODIFIER_LIST)
            ?.findFirstChild(JavaTokenType.PRIVATE_KEYWORD) == null

    /**
     * Built from the constructor's `symbols`, so an empty set yields an empty `TokenSet`.
     */
    override val matchedTypes: TokenSet = TokenSet.create(
        *symbols.map { it.nodeType }.toTypedArray()
    )

    /**
     * Returns a separate instance and leaves this collector's matched types unchanged.
     */
    fun bindTo(typesToCollect: Set<SymbolType>) =
        JavaSymbolCollector(languageProvider, documentProvider, typesToCollect)
}
