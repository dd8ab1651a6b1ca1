/*
 * Adds + operators that union a TokenSet with another TokenSet or with a plain Set of element
 * types, in either order, each returning a TokenSet.
 */
package ai.grazie.code.features.common.resolve

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

infix operator fun TokenSet.plus(other: TokenSet): TokenSet =
    TokenSet.orSet(this, other)

infix operator fun TokenSet.plus(other: Set<IElementType>): TokenSet =
    TokenSet.orSet(this, TokenSet.create(*other.toTypedArray()))

infix operator fun Set<IElementType>.plus(other: TokenSet): TokenSet =
    other + this
