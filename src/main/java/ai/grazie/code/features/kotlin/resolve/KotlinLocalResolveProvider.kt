/*
 * Configures the shared local-resolve logic for Kotlin. It supplies the Kotlin PSI parser and the
 * identifier token. It also gives the node types that open a scope and the declaration node types
 * a name can match. The inherited common provider does the resolving with these values.
 */
package ai.grazie.code.features.kotlin.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

internal class KotlinLocalResolveProvider<Path, Document>(
  languageProvider: LanguageProvider<Path>,
  documentProvider: DocumentProvider<Path, Document>,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider) {

  override val language: Language = Language.kotlin
  override val parser: FleetPsiParser = KotlinPsiParser()
  override val identifierType: IElementType = KtTokens.IDENTIFIER

  /**
   * Blocks, functions, classes, objects and both regular and script file roots count as scopes.
   * Constructs not listed here, such as lambdas, do not open a scope of their own.
   */
  override val scopeDefinitionElementTypes: TokenSet = TokenSet.create(
    KtNodeTypes.BLOCK,
    KtNodeTypes.FUN,
    KtNodeTypes.CLASS,
    KtNodeTypes.OBJECT_DECLARATION,
    KtNodeTypes.KT_FILE,
    KtNodeTypes.KTS_FILE,
  )

  override val matchNodeTypes: TokenSet = TokenSet.create(
    KtNodeTypes.PROPERTY,
    KtNodeTypes.VALUE_PARAMETER,
    KtNodeTypes.CLASS,
    KtNodeTypes.FUN,
    KtNodeTypes.OBJECT_DECLARATION,
  )
}
