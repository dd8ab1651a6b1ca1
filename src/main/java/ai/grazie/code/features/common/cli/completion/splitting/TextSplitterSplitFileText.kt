package ai.grazie.code.features.common.cli.completion.splitting

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.Documents
import java.nio.file.Path

/**
 * Fails with a NullPointerException when no text is available for the path.
 */
private suspend fun textOfSplitFile(path: Path): String = Documents.textByPath(JVMDocumentProvider, path.toFile())!!
