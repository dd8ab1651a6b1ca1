// Stand-in for fleet.com.intellij.psi.java.JavaTokenType (Java token types of the fleet parser library).
package fleet.com.intellij.psi.java

import fleet.com.intellij.psi.tree.IElementType

object JavaTokenType {
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
    @JvmField val PRIVATE_KEYWORD = IElementType("PRIVATE_KEYWORD")
}
