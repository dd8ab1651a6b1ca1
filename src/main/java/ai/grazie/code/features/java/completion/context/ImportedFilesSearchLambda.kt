package ai.grazie.code.features.java.completion.context

import ai.grazie.code.files.model.TextSearchProvider

class ImportedFilesSearchLambda(
        private val textSearchProviderRegex: TextSearchProvider.Regex,

        private val anyDeclarationPattern: Regex
) {

    suspend operator fun invoke(it: Any?) =
            textSearchProviderRegex.searchIn(
                    it,

                    anyDeclarationPattern,

                    false
            )
}
