// Stand-in for fleet.com.jetbrains.python.psi.PyFileElementType (the Python file node type of the fleet parser library).
package fleet.com.jetbrains.python.psi

import fleet.com.intellij.psi.tree.IElementType

class PyFileElementType private constructor() : IElementType("PY_FILE") {
    companion object {
        @JvmField val INSTANCE = PyFileElementType()
    }
}
