// Stand-in for fleet.com.intellij.psi.FleetPsiParser (a language parser of the fleet parser library);
// here it only names the tree-sitter mapping that parse2 uses.
package fleet.com.intellij.psi

import fleet.standin.TreeSitterMapping

abstract class FleetPsiParser(val mapping: TreeSitterMapping)
