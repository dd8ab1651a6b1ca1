// Stand-in for fleet.com.jetbrains.python.PythonPsiParser (the fleet Python parser), with PythonMapping:
// tree-sitter-python kinds to PSI-like Python node types.
package fleet.com.jetbrains.python

import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.jetbrains.python.PyElementTypes as T
import fleet.com.jetbrains.python.psi.PyFileElementType
import fleet.standin.Ctx
import fleet.standin.Decision
import fleet.standin.TreeSitterMapping
import fleet.standin.genericType
import org.treesitter.TreeSitterPython

class PythonPsiParser : FleetPsiParser(PythonMapping)

object PythonMapping : TreeSitterMapping {
    private val types = mapOf(
        "module" to PyFileElementType.INSTANCE, "class_definition" to T.CLASS_DECLARATION,
        "function_definition" to T.FUNCTION_DECLARATION, "block" to T.STATEMENT_LIST,
        "default_parameter" to T.NAMED_PARAMETER, "typed_parameter" to T.NAMED_PARAMETER,
        "typed_default_parameter" to T.NAMED_PARAMETER, "named_expression" to T.ASSIGNMENT_EXPRESSION,
    )
    private val nameParents = setOf(
        "class_definition", "function_definition", "default_parameter", "typed_default_parameter", "named_expression",
    )
    private val parameterLists = setOf("parameters", "lambda_parameters")
    private val splats = setOf("list_splat_pattern", "dictionary_splat_pattern")
    private val binders = setOf("assignment", "for_statement", "for_in_clause")
    private val patterns = setOf(
        "pattern_list", "tuple_pattern", "list_pattern", "list_splat_pattern", "parenthesized_expression", "tuple", "list",
    )

    override fun newLanguage() = TreeSitterPython()

    override fun classify(ctx: Ctx): Decision {
        val target = ctx.field == "left" && ctx.parentKind in binders || ctx.parentKind == "as_pattern_target" ||
            ctx.target && ctx.parentKind in patterns
        return when {
            !ctx.named -> Decision(genericType(ctx.kind))
            ctx.kind == "identifier" -> when {
                ctx.field == "name" && ctx.parentKind in nameParents || ctx.field == "attribute" && ctx.parentKind == "attribute" ||
                    ctx.parentKind == "typed_parameter" && ctx.firstOfKind && ctx.field == null ||
                    ctx.parentKind in splats && (ctx.grandParentKind in parameterLists || ctx.grandParentKind == "typed_parameter") ->
                    Decision(PyTokenTypes.IDENTIFIER)
                ctx.parentKind in parameterLists -> Decision(PyTokenTypes.IDENTIFIER, wrapper = T.NAMED_PARAMETER)
                target -> Decision(PyTokenTypes.IDENTIFIER, wrapper = T.TARGET_EXPRESSION)
                else -> Decision(PyTokenTypes.IDENTIFIER, wrapper = T.REFERENCE_EXPRESSION)
            }
            ctx.kind in splats && ctx.parentKind in parameterLists -> Decision(T.NAMED_PARAMETER)
            ctx.kind in splats && ctx.parentKind == "typed_parameter" -> Decision(genericType(ctx.kind), splice = true)
            ctx.kind == "attribute" -> Decision(if (target) T.TARGET_EXPRESSION else T.REFERENCE_EXPRESSION)
            else -> Decision(types[ctx.kind] ?: genericType(ctx.kind), target = target)
        }
    }
}
