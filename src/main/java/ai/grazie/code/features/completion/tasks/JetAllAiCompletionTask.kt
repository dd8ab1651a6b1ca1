package ai.grazie.code.features.completion.tasks

import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.files.model.FileSystemProvider
import ai.grazie.code.insight.model.WorkspaceProvider
import ai.grazie.model.jet.Context
import ai.grazie.model.nlp.encoder.TextEncoder
import ai.grazie.model.task.exec.TaskCall

/** A `CodeOneLineCompleteTask` builder: prefix, suffix, filepath, context, useControl, provideMetadata, generateIndents. */
typealias JetCallBuilder = (String, String, String?, Context?, Boolean?, Boolean, Boolean?) -> TaskCall

/**
 * Prepares the completion call for a file and caret offset: the document split at the caret, prefix tail and
 * suffix head trimmed to token budgets with [encoder], the file path relative to its workspace root.
 */
abstract class JetAllAiCompletionTask<Path>(
    private val documentProvider: DocumentProvider<Path, *>,
    private val workspaceProvider: WorkspaceProvider<Path>,
    val fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    private val encoder: TextEncoder,
    private val generateIndents: Boolean?,
    private val build: JetCallBuilder,
) {
    suspend fun prepare(file: Path, offset: Int): TaskCall? {
        val text = Documents.textByPath(documentProvider, file) ?: return null
        // Checked before substring so a bad offset fails with this message rather than an index
        // exception.
        require(offset in 0..text.length) { "Offset $offset is outside 0..${text.length}" }
        // The prefix keeps its end at the caret and the suffix keeps its start, so the text
        // nearest the caret survives trimming.
        val prefix = fit(text.substring(0, offset), PREFIX_TOKENS, tail = true)
        val suffix = fit(text.substring(offset), SUFFIX_TOKENS, tail = false)
        val root = workspaceProvider.findWorkspaceRoot(file)
        // Null when no relative path from the root can be found.
        val filepath = fileSystemProviderSelect.relative(root, file)?.let { fileSystemProviderSelect.toPathString(it) }
        // context and useControl are null and provideMetadata is false; only generateIndents
        // differs per subclass.
        return build(prefix, suffix, filepath, null, null, false, generateIndents)
    }

    /** The longest tail (or head) of [s] that encodes to at most [budget] tokens. */
    private fun fit(s: String, budget: Int, tail: Boolean): String {
        // A single encode when the whole string already fits.
        if (encoder.encode(s).size <= budget) return s
        fun part(n: Int) = if (tail) s.substring(s.length - n) else s.substring(0, n)
        var lo = 0
        var hi = s.length
        while (lo < hi) {
            // Rounding mid up makes `lo = mid` always progress; with lo 0 and hi 1, mid is 1. The
            // search assumes a longer part never encodes to fewer tokens, and takes about
            // log2(length) encodes.
            val mid = (lo + hi + 1) / 2
            if (encoder.encode(part(mid)).size <= budget) lo = mid else hi = mid - 1
        }
        // The cut may fall inside a word or line.
        return part(lo)
    }

    companion object {
        const val PREFIX_TOKENS = 2048
        const val SUFFIX_TOKENS = 512
    }
}

/**
 * Passes a null generateIndents.
 */
abstract class JetAllAiOneLineCompletionTask<Path>(
    documentProvider: DocumentProvider<Path, *>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder,
    build: JetCallBuilder,
) : JetAllAiCompletionTask<Path>(documentProvider, workspaceProvider, fileSystemProviderSelect, encoder, null, build)

/**
 * Passes true for generateIndents.
 */
abstract class JetAllAiMultiLineCompletionTask<Path>(
    documentProvider: DocumentProvider<Path, *>,
    workspaceProvider: WorkspaceProvider<Path>,
    fileSystemProviderSelect: FileSystemProvider.Select<Path>,
    encoder: TextEncoder,
    build: JetCallBuilder,
) : JetAllAiCompletionTask<Path>(documentProvider, workspaceProvider, fileSystemProviderSelect, encoder, true, build)
