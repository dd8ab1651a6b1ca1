/*
 * Turns the declarations provider's output into completion context. For the file at the given
 * path, it emits at most one CollectedContext, holding the declaration headers and tagged
 * PythonDeclarations.
 */
package ai.grazie.code.features.python.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.python.completion.context.providers.PythonDeclarationsProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * One context per file: its declarations, when it has any.
 */
class PythonDeclarationsContextExtractor<Path>(
    private val declarationsProvider: PythonDeclarationsProvider<Path>,
    private val declarationOptions: PythonDeclarationsProvider.DeclarationOptions,
) : ContextExtractor<Path> {
    /**
     * The result depends on path.path and the options alone; origin and offset are ignored.
     */
    override suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int) {
        // When the provider returns null, because there is no document or no declarations, the
        // flow ends with nothing emitted.
        val declarations = declarationsProvider.declarations(path.path, declarationOptions) ?: return
        emit(CollectedContext(path.path, declarations, "PythonDeclarations"))
    }
}
