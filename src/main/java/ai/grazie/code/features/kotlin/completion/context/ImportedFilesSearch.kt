package ai.grazie.code.features.kotlin.completion.context

import ai.grazie.code.files.model.TextSearchProvider
import kotlin.text.Regex

/**
 * Searches the given target for matches of [anyDeclarationPattern] using [textSearchProviderRegex].
 */
internal class ImportedFilesSearch(
    private val textSearchProviderRegex: TextSearchProvider.Regex,
    private val anyDeclarationPattern: Regex,
) {
    /**
     * Runs the regex search over the given project; the false flag is passed straight to searchIn,
     * unchanged per call.
     */
    suspend operator fun invoke(project: Any?) =
        textSearchProviderRegex.searchIn(project, anyDeclarationPattern, false)
}
