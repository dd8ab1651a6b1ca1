package ai.grazie.code.files.jvm

import ai.grazie.code.features.jupyter.completion.samples.JupyterNotebookProcessing
import ai.grazie.code.files.model.DocumentProvider
import java.io.File

/**
 * Documents are the readable regular files themselves; their text is read as UTF-8, a notebook's (`.ipynb`) as
 * its code text, and a notebook whose JSON cannot be read is no document.
 */
object JVMDocumentProvider : DocumentProvider<File, File> {
    /**
     * A notebook counts as a document only if its code text can be extracted, so text() is run
     * once here just to test it. Non-files and unreadable paths give null.
     */
    override suspend fun document(path: File): File? =
        path.takeIf { it.isFile && it.canRead() && (it.extension != "ipynb" || runCatching { text(it) }.isSuccess) }

    override suspend fun text(document: File): CharSequence =
        document.readText().let { if (document.extension == "ipynb") JupyterNotebookProcessing.codeText(it) else it }
}
