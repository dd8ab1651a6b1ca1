// Stand-in for fleet.com.intellij.lang.java.JavaParserDefinition (the Java file type of the fleet parser library),
// with JavaMapping: tree-sitter-java kinds to PSI-like Java node types.
package fleet.com.intellij.lang.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType as T
import fleet.com.intellij.psi.tree.IElementType
import fleet.standin.Ctx
import fleet.standin.Decision
import fleet.standin.TreeSitterMapping
import fleet.standin.genericType
import org.treesitter.TreeSitterJava

object JavaParserDefinition {
    @JvmField val JAVA_FILE = IElementType("JAVA_FILE")
}

object JavaMapping : TreeSitterMapping {
    private val classKinds = listOf(
        "class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "annotation_type_declaration",
    )
    private val methodKinds = listOf("method_declaration", "constructor_declaration", "compact_constructor_declaration")
    private val types = mapOf(
        "program" to JavaParserDefinition.JAVA_FILE, "package_declaration" to T.BASIC_PACKAGE_STATEMENT,
        "import_declaration" to T.BASIC_IMPORT_LIST, "formal_parameter" to T.BASIC_PARAMETER,
        "catch_formal_parameter" to T.BASIC_PARAMETER, "enhanced_for_statement" to T.BASIC_PARAMETER,
        "resource" to T.BASIC_LOCAL_VARIABLE, "block" to T.BASIC_CODE_BLOCK, "constructor_body" to T.BASIC_CODE_BLOCK,
        "modifiers" to T.BASIC_MODIFIER_LIST,
    ) + classKinds.associateWith { T.CLASS } + methodKinds.associateWith { T.METHOD }

    // Declarations whose `name:` identifier stays a direct child.
    private val nameParents = classKinds + methodKinds + listOf(
        "variable_declarator", "formal_parameter", "catch_formal_parameter", "enhanced_for_statement", "resource", "enum_constant",
    )

    override fun newLanguage() = TreeSitterJava()

    override fun classify(ctx: Ctx): Decision = when {
        !ctx.named -> Decision(if (ctx.kind == "private") JavaTokenType.PRIVATE_KEYWORD else genericType(ctx.kind))
        ctx.kind == "identifier" || ctx.kind == "type_identifier" -> when {
            ctx.field == "name" && ctx.parentKind in nameParents -> Decision(JavaTokenType.IDENTIFIER)
            ctx.parentKind == "inferred_parameters" || ctx.parentKind == "lambda_expression" && ctx.field == "parameters" ->
                Decision(JavaTokenType.IDENTIFIER, wrapper = T.BASIC_PARAMETER)
            else -> Decision(JavaTokenType.IDENTIFIER, wrapper = T.REFERENCE_EXPRESSION)
        }
        ctx.kind == "variable_declarator" -> when (ctx.parentKind) {
            "field_declaration", "constant_declaration" -> Decision(T.FIELD)
            "local_variable_declaration" -> Decision(T.BASIC_LOCAL_VARIABLE)
            "spread_parameter" -> Decision(T.BASIC_PARAMETER)
            else -> Decision(genericType(ctx.kind))
        }
        else -> Decision(types[ctx.kind] ?: genericType(ctx.kind))
    }
}
