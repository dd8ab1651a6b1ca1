// Stand-in for fleet.com.intellij.psi.java.impl.source.tree.JavaElementType (Java node types of the fleet parser library).
package fleet.com.intellij.psi.java.impl.source.tree

import fleet.com.intellij.psi.tree.IElementType

object JavaElementType {
    @JvmField val CLASS = IElementType("CLASS")
    @JvmField val METHOD = IElementType("METHOD")
    @JvmField val FIELD = IElementType("FIELD")
    @JvmField val BASIC_CODE_BLOCK = IElementType("CODE_BLOCK")
    @JvmField val BASIC_LOCAL_VARIABLE = IElementType("LOCAL_VARIABLE")
    @JvmField val BASIC_PARAMETER = IElementType("PARAMETER")
    @JvmField val BASIC_MODIFIER_LIST = IElementType("MODIFIER_LIST")
    @JvmField val BASIC_PACKAGE_STATEMENT = IElementType("PACKAGE_STATEMENT")
    @JvmField val BASIC_IMPORT_LIST = IElementType("IMPORT_LIST")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
}
