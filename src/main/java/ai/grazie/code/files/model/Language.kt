package ai.grazie.code.files.model

/**
 * A programming language of a file; [name] is written into splits and names the CLI language group.
 */
@Suppress("EnumEntryName")
enum class Language {
    /**
     * Entry names are written into splits and CLI groups, so renaming one changes that output.
     */
    kotlin, kotlinScript, java, python, jupyter, HCL, c, CPP, CSS, HTML, javaScript, typeScript, unknown;

    companion object {
        /**
         * All entries, unknown included.
         */
        fun registeredLanguages(): Collection<Language> = entries
    }
}
