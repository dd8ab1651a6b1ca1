// Stand-in for fleet.org.jetbrains.kotlin.KotlinPsiParser (the fleet Kotlin parser), with KotlinMapping:
// tree-sitter-kotlin kinds to PSI-like Kotlin node types.
package fleet.org.jetbrains.kotlin

import fleet.com.intellij.psi.FleetPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes as T
import fleet.org.jetbrains.kotlin.lexer.KtTokens
import fleet.standin.Ctx
import fleet.standin.Decision
import fleet.standin.TreeSitterMapping
import fleet.standin.genericType
import org.treesitter.TreeSitterKotlin

class KotlinPsiParser : FleetPsiParser(KotlinMapping)

object KotlinMapping : TreeSitterMapping {
    private val types = mapOf(
        "source_file" to T.KT_FILE, "package_header" to T.PACKAGE_DIRECTIVE, "import_list" to T.IMPORT_LIST,
        "class_declaration" to T.CLASS, "object_declaration" to T.OBJECT_DECLARATION,
        "companion_object" to T.OBJECT_DECLARATION, "object_literal" to T.OBJECT_DECLARATION,
        "function_declaration" to T.FUN, "anonymous_function" to T.FUN, "secondary_constructor" to T.SECONDARY_CONSTRUCTOR,
        "property_declaration" to T.PROPERTY, "parameter" to T.VALUE_PARAMETER, "class_parameter" to T.VALUE_PARAMETER,
        "parameter_with_optional_type" to T.VALUE_PARAMETER, "catch_block" to T.VALUE_PARAMETER,
        "modifiers" to T.MODIFIER_LIST, "statements" to T.BLOCK,
    )

    // The kind of the name identifier for each declaration kind: only its first such child is the name.
    private val nameKinds = listOf("class_declaration", "object_declaration", "companion_object", "type_alias", "type_parameter")
        .associateWith { "type_identifier" } + listOf(
        "function_declaration", "variable_declaration", "parameter", "class_parameter", "parameter_with_optional_type",
        "catch_block", "enum_entry",
    ).associateWith { "simple_identifier" }

    override fun newLanguage() = TreeSitterKotlin()

    override fun classify(ctx: Ctx): Decision = when {
        !ctx.named -> Decision(genericType(ctx.kind))
        ctx.kind == "simple_identifier" || ctx.kind == "type_identifier" ->
            if (ctx.firstOfKind && nameKinds[ctx.parentKind] == ctx.kind) Decision(KtTokens.IDENTIFIER)
            else Decision(KtTokens.IDENTIFIER, wrapper = T.REFERENCE_EXPRESSION)
        ctx.kind == "variable_declaration" -> when (ctx.parentKind) {
            "property_declaration" -> Decision(genericType(ctx.kind), splice = true)
            "when_subject" -> Decision(T.PROPERTY)
            "for_statement", "lambda_parameters" -> Decision(T.VALUE_PARAMETER)
            else -> Decision(genericType(ctx.kind))
        }
        ctx.kind == "visibility_modifier" && ctx.text == "private" -> Decision(KtTokens.PRIVATE_KEYWORD)
        else -> Decision(types[ctx.kind] ?: genericType(ctx.kind))
    }
}
