// Stand-in for fleet.com.jetbrains.lang.parsing.builder.parse2 (the fleet parser entry point);
// parses with tree-sitter through fleet.standin.TreeSitterConverter.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.standin.TreeSitterConverter

/** Parses [text] with a new tree-sitter parser; syntax errors never throw. */
fun parse2(parser: FleetPsiParser, text: CharSequence): SyntaxNode =
    TreeSitterConverter(parser.mapping, text.toString()).convert()
