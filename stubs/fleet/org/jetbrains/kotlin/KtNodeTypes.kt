// Stand-in for fleet.org.jetbrains.kotlin.KtNodeTypes (Kotlin node types of the fleet parser library).
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.psi.tree.IElementType

object KtNodeTypes {
    @JvmField val KT_FILE = IElementType("KT_FILE")
    @JvmField val KTS_FILE = IElementType("KTS_FILE")
    @JvmField val PACKAGE_DIRECTIVE = IElementType("PACKAGE_DIRECTIVE")
    @JvmField val IMPORT_LIST = IElementType("IMPORT_LIST")
    @JvmField val CLASS = IElementType("CLASS")
    @JvmField val OBJECT_DECLARATION = IElementType("OBJECT_DECLARATION")
    @JvmField val FUN = IElementType("FUN")
    @JvmField val SECONDARY_CONSTRUCTOR = IElementType("SECONDARY_CONSTRUCTOR")
    @JvmField val PROPERTY = IElementType("PROPERTY")
    @JvmField val VALUE_PARAMETER = IElementType("VALUE_PARAMETER")
    @JvmField val MODIFIER_LIST = IElementType("MODIFIER_LIST")
    @JvmField val BLOCK = IElementType("BLOCK")
    @JvmField val REFERENCE_EXPRESSION = IElementType("REFERENCE_EXPRESSION")
}
