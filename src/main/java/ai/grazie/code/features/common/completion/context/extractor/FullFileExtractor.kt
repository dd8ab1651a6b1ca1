/*
 * Emits one "FullFile" context per path, holding the file's whole text. The origin and offset play
 * no part.
 */
package ai.grazie.code.features.common.completion.context.extractor

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlinx.coroutines.flow.FlowCollector

/**
 * The whole text of each readable file.
 */
class FullFileExtractor<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : ContextExtractor<Path> {
    override suspend fun FlowCollector<CollectedContext<Path>>.extract(path: ContextPath<Path>, origin: Path, offset: Int) {
        // A path whose text cannot be read emits nothing.
        val text = Documents.textByPath(documentProvider, path.path) ?: return
        emit(CollectedContext(path.path, text, "FullFile"))
    }
}
