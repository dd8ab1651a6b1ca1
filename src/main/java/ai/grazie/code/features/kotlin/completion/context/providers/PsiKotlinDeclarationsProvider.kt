package ai.grazie.code.features.kotlin.completion.context.providers

import ai.grazie.code.features.java.completion.context.providers.declarationsText
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.org.jetbrains.kotlin.KotlinPsiParser
import fleet.org.jetbrains.kotlin.KtNodeTypes
import fleet.org.jetbrains.kotlin.lexer.KtTokens

/**
 * The file's declarations without package, imports, script statements, comments, `init` blocks and
 * private declarations; function bodies are cut, secondary constructor bodies too, lambdas become `{}`.
 * Blank lines are dropped.
 */
class PsiKotlinDeclarationsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : KotlinDeclarationsProvider<Path> {
    override suspend fun declarations(path: Path): String? {
        val text = Documents.textByPath(documentProvider, path) ?: return null
        return declarationsText(parse2(KotlinPsiParser(), text), text, ::replacement)
    }

    private fun replacement(node: SyntaxNode): String? {
        val kind = node.type.toString()
        return when {
            // At file level, only declarations and type aliases survive. Package, imports and
            // script statements are removed.
            node.parent()?.type == KtNodeTypes.KT_FILE && node.type !in declarationTypes && kind != "ts:type_alias" -> ""
            kind.endsWith("comment") || kind == "ts:anonymous_initializer" || kind == "ts:function_body" -> ""
            // `private` is checked only on declaration nodes, so a private modifier elsewhere does
            // not remove its node.
            node.type in declarationTypes && node.findFirstChild(KtNodeTypes.MODIFIER_LIST)?.findFirstChild(KtTokens.PRIVATE_KEYWORD) != null -> ""
            // A secondary constructor's body has no node of its own: its braces and statements are its children
            node.parent()?.type == KtNodeTypes.SECONDARY_CONSTRUCTOR && (node.type == KtNodeTypes.BLOCK || kind == "ts:{" || kind == "ts:}") -> ""
            // A lambda's contents are dropped, while its place is kept as `{}`.
            kind == "ts:lambda_literal" -> "{}"
            else -> null
        }
    }

    private companion object {
        /**
         * These are the node kinds that survive at file level and that a `private` modifier
         * removes.
         */
        val declarationTypes = setOf(
            KtNodeTypes.CLASS, KtNodeTypes.OBJECT_DECLARATION, KtNodeTypes.FUN, KtNodeTypes.SECONDARY_CONSTRUCTOR, KtNodeTypes.PROPERTY,
        )
    }
}
