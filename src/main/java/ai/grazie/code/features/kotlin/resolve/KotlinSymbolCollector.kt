/*
 * Collects Kotlin declarations through the common symbol collector, limited to the node types of
 * the requested symbol kinds. Package directives, import lists and code blocks are passed as
 * ignored types. nodeFilter also drops any declaration whose modifier list holds the private
 * keyword. bindTo makes a new collector with the same providers but a different set of kinds.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal class KotlinSymbolCollector<Path>(
  private val languageProvider: LanguageProvider<Path>,
  private val documentProvider: DocumentProvider<Path, *>,
  symbols: Set<SymbolType> = SymbolType.values().toSet(),
) : CommonSymbolCollector<Path>(languageProvider, documentProvider) {
  override val language: Language = Language.kotlin
  override val identifierType: IElementType = KtTokens.IDENTIFIER
  override val ignoredTypes: TokenSet = TokenSet.create(
    KtNodeTypes.PACKAGE_DIRECTIVE,
    KtNodeTypes.IMPORT_LIST,
    KtNodeTypes.BLOCK
  )
  /**
   * Only node types of the chosen kinds match. An empty set gives an empty token set, so nothing
   * is matched.
   */
  override val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

  override suspend fun createParser(): FleetPsiParser = KotlinPsiParser()

  override fun nodeFilter(node: SyntaxNode): Boolean {
    // A node passes only if the base filter accepts it and it has no private modifier. For
    // example, "private fun f()" is rejected, while "internal fun f()" or a declaration with no
    // modifier list is kept.
    return super.nodeFilter(node) && node
      .findFirstChild(KtNodeTypes.MODIFIER_LIST)
      ?.findFirstChild(KtTokens.PRIVATE_KEYWORD) == null
  }

  fun bindTo(typesToCollect: Set<SymbolType>): KotlinSymbolCollector<Path> =
    KotlinSymbolCollector(languageProvider, documentProvider, typesToCollect)

  enum class SymbolType(val nodeType: IElementType) {
    CLASS(KtNodeTypes.CLASS),
    OBJECT(KtNodeTypes.OBJECT_DECLARATION),
    FUNCTION(KtNodeTypes.FUN),
    CONSTRUCTOR(KtNodeTypes.SECONDARY_CONSTRUCTOR),
    PROPERTY(KtNodeTypes.PROPERTY),
  }
}
