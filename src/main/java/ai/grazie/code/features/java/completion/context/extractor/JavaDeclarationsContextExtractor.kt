/*
 * Context extractor that turns each collected path into at most one context holding that file's
 * declarations.
 */
package ai.grazie.code.features.java.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.extractor.ContextExtractor
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.features.java.completion.context.providers.JavaDeclarationsProvider
import kotlinx.coroutines.flow.FlowCollector

/**
 * One context per file: its declarations, when it has any, as a context of [type].
 */
class JavaDeclarationsContextExtractor<Path>(
    private val declarationsProvider: JavaDeclarationsProvider<Path>,
    private val type: String = contextType,
) : ContextExtractor<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int) {
        // A null from the provider means no context for this path. The origin and the offset play
        // no part.
        val declarations = declarationsProvider.declarations(path.path) ?: return
        emit(CollectedContext(path.path, declarations, type))
    }

    companion object {
        /**
         * Default type string; a ByContextTypePicker given this string keeps only these contexts.
         */
        const val contextType: String = "JavaDeclarations"
    }
}
