package ai.grazie.code.features.java.completion.context.providers

import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.parse2
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.descendants
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * The file's text without package and import statements, comments and private members (classes, methods, fields);
 * method bodies become `;`, other code blocks `{}`. Blank lines are dropped.
 */
class PsiJavaDeclarationsProvider<Path, Document>(
    private val documentProvider: DocumentProvider<Path, Document>,
) : JavaDeclarationsProvider<Path> {
    override suspend fun declarations(path: Path): String? {
        val text = Documents.textByPath(documentProvider, path) ?: return null
        return declarationsText(parse2(JavaPsiParser(), text), text, ::replacement)
    }

    /**
     * An empty string deletes the node together with its subtree. Null keeps the node and lets its
     * children be checked in turn. The branches are tried in order, so a private method is dropped
     * before its body is considered.
     */
    private fun replacement(node: SyntaxNode): String? = when {
        node.type == JavaElementType.BASIC_PACKAGE_STATEMENT || node.type == JavaElementType.BASIC_IMPORT_LIST -> ""
        node.type.toString().endsWith("comment", ignoreCase = true) -> ""
        // This applies to any node whose own modifier list holds `private`: classes, methods and
        // fields alike.
        node.findFirstChild(JavaElementType.BASIC_MODIFIER_LIST)?.findFirstChild(JavaTokenType.PRIVATE_KEYWORD) != null -> ""
        // A method body becomes `;`, so `void f() { ... }` reads as `void f();`. Initializer and
        // other blocks keep an empty `{}`.
        node.type == JavaElementType.BASIC_CODE_BLOCK -> if (node.parent()?.type == JavaElementType.METHOD) ";" else "{}"
        else -> null
    }
}

/**
 * [text] (parsed into [root]) with each node that [replacement] maps replaced by its string (a `;` also takes the
 * whitespace before it); lines trimmed at the end, blank ones dropped. Shared by the JVM declarations providers.
 */
internal fun declarationsText(root: SyntaxNode, text: String, replacement: (SyntaxNode) -> String?): String? {
    val replacements = ArrayList<Pair<SyntaxNode, String>>()
    // A replaced node's subtree is not entered, so the replacements never overlap and come in text order
    for (node in root.descendants { replacement(it) == null }) {
        replacement(node)?.let { replacements.add(node to it) }
    }
    val result = StringBuilder()
    var from = 0
    for ((node, replaced) in replacements) {
        result.append(text, from, node.startOffset.toInt())
        // The whitespace before a `;` is removed, so `void f() {` becomes `void f();` and not
        // `void f() ;`.
        if (replaced == ";") result.setLength(result.trimEnd().length)
        result.append(replaced)
        from = node.endOffset.toInt()
    }
    result.append(text, from, text.length)
    // Lines emptied by removed nodes disappear here. If nothing is left, the result is null.
    return result.lines().map { it.trimEnd() }.filter { it.isNotBlank() }.joinToString("\n").ifEmpty { null }
}
