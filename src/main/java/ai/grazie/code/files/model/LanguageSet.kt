/*
 * Sets of languages to query; a null set stands for every language, and Completion.Jet groups
 * related languages, such as c with CPP.
 */
package ai.grazie.code.files.model

/**
 * The languages a strategy or a splitting run queries; [Any] matches every language.
 */
class LanguageSet private constructor(private val languages: Set<Language>?) {
    /**
     * With a null set even unknown is contained.
     */
    operator fun contains(language: Language): Boolean = languages == null || language in languages

    /**
     * A set prints as its names joined by slashes, e.g. kotlin/kotlinScript.
     */
    override fun toString(): String = languages?.joinToString("/") ?: "Any"

    companion object {
        fun of(vararg languages: Language): LanguageSet = LanguageSet(languages.toSet())

        val Any: LanguageSet = LanguageSet(null)
    }

    object Completion {
        object Jet {
            val java = of(Language.java)
            val kotlin = of(Language.kotlin, Language.kotlinScript)
            val python = of(Language.python, Language.jupyter)
            val javaScript = of(Language.javaScript)
            val typeScript = of(Language.typeScript)
            val CPP = of(Language.c, Language.CPP)
            val CSS = of(Language.CSS)
            val HTML = of(Language.HTML)
        }
    }
}
