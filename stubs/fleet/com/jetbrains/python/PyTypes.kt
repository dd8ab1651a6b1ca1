// Stand-in for fleet.com.jetbrains.python.PyElementTypes and PyTokenTypes (Python node and token types of the
// fleet parser library).
package fleet.com.jetbrains.python

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

object PyElementTypes {
    @JvmField val CLASS_DECLARATION = IElementType("CLASS_DECLARATION")
    @JvmField val FUNCTION_DECLARATION = IElementType("FUNCTION_DECLARATION")
    @JvmField val NAMED_PARAMETER = IElementType("NAMED_PARAMETER")
    @JvmField val TARGET_EXPRESSION = IElementType("TARGET_EXPRESSION")
    @JvmField val ASSIGNMENT_EXPRESSION = IElementType("ASSIGNMENT_EXPRESSION")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
    @JvmField val STATEMENT_LIST = IElementType("STATEMENT_LIST")
    @JvmField val STATEMENT_LISTS = TokenSet.create(STATEMENT_LIST)
}

object PyTokenTypes {
    @JvmField val IDENTIFIER = IElementType("IDENTIFIER")
}
