/*
 * Maps a file's extension to a language through a fixed table, ignoring case.
 */
package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import java.io.File

/**
 * Detects a file's language by its extension, ignoring case; directories and other files are [Language.unknown].
 */
object JVMLanguageProvider : LanguageProvider<File> {
    /**
     * Keys are lowercase, so Foo.KT is found after lowercase(). Both tf and hcl map to HCL, and h
     * maps to C, not C++.
     */
    private val byExtension = mapOf(
        "kt" to Language.kotlin, "kts" to Language.kotlinScript, "java" to Language.java,
        "py" to Language.python, "ipynb" to Language.jupyter, "tf" to Language.HCL, "hcl" to Language.HCL,
        "c" to Language.c, "h" to Language.c, "css" to Language.CSS, "html" to Language.HTML, "htm" to Language.HTML,
    ) + listOf("cpp", "cc", "cxx", "hpp", "hh").associateWith { Language.CPP } +
        listOf("js", "mjs", "cjs", "jsx").associateWith { Language.javaScript } +
        listOf("ts", "tsx").associateWith { Language.typeScript }

    /**
     * A directory is unknown even if its name ends in a known extension; a file with no listed
     * extension is unknown as well.
     */
    override suspend fun language(path: File): Language =
        if (path.isDirectory) Language.unknown else byExtension[path.extension.lowercase()] ?: Language.unknown
}
