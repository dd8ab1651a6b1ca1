/*
 * Adapts the shared local-resolve provider to Java by supplying a Java PSI parser, the Java
 * identifier token, and two sets of syntax node types for `CommonLocalResolveProvider` to use. One
 * set names the node kinds that count as scopes, and the other names the declaration nodes that
 * identifiers can be matched against.
 */
package ai.grazie.code.features.java.resolve

import ai.grazie.code.features.common.resolve.CommonLocalResolveProvider
import ai.grazie.code.features.java.JavaPsiParser
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import fleet.com.intellij.lang.java.JavaParserDefinition
import fleet.com.intellij.psi.FleetPsiParser
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet

internal class JavaLocalResolveProvider<Path, Document>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, Document>,
) : CommonLocalResolveProvider<Path, Document>(languageProvider, documentProvider) {
    override val language: Language = Language.java
    override val parser: FleetPsiParser = JavaPsiParser()
    override val identifierType: IElementType = JavaTokenType.IDENTIFIER

    /**
     * Nested scope kinds for Java, from a code block out through method and class to the whole
     * Java file.
     */
    override val scopeDefinitionElementTypes: TokenSet = TokenSet.create(
        JavaElementType.BASIC_CODE_BLOCK, JavaElementType.METHOD, JavaElementType.CLASS, JavaParserDefinition.JAVA_FILE
    )

    /**
     * CLASS and METHOD appear here and in the scope set, so such a node both opens a scope and is
     * itself a matchable declaration, next to fields, locals and parameters.
     */
    override val matchNodeTypes: TokenSet = TokenSet.create(
        JavaElementType.FIELD, JavaElementType.BASIC_LOCAL_VARIABLE, JavaElementType.BASIC_PARAMETER,
        JavaElementType.CLASS, JavaElementType.METHOD
    )
}
