// Stand-in for fleet.org.jetbrains.kotlin.lexer.KtTokens (Kotlin token types of the fleet parser library).
package fleet.org.jetbrains.kotlin.lexer

import fleet.com.intellij.psi.tree.IElementType

object KtTokens {
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val PRIVATE_KEYWORD = IElementType("PRIVATE_KEYWORD")
}
