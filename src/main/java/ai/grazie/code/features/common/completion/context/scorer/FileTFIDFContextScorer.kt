/*
 * Batch scorer that needs the whole list at once. It builds a TF-IDF vector for every context and
 * for the origin, with all of them as the corpus, and stores each context's cosine similarity to
 * the origin under TFIDFKey.
 */
package ai.grazie.code.features.common.completion.context.scorer

import ai.grazie.code.features.common.completion.context.CollectedContext
import ai.grazie.code.features.common.completion.context.MetricKey
import ai.grazie.code.features.common.completion.context.path.ContextPath
import ai.grazie.code.files.model.DocumentProvider
import ai.grazie.code.files.model.Documents
import kotlin.math.ln
import kotlin.math.sqrt

data object TFIDFKey : MetricKey {
    override val name: String = "TFIDF"
}

/**
 * Cosine similarity of the TF-IDF vectors (identifier tokens, smoothed IDF) of each context and the origin, with the
 * contexts and the origin as the corpus.
 */
class FileTFIDFContextScorer<Path, Document>(private val documentProvider: DocumentProvider<Path, Document>) : ContextScorer<Path> {
    override suspend fun score(contexts: List<CollectedContext<Path>>, origin: ContextPath<Path>, offset: Int): List<CollectedContext<Path>> {
        val originText = Documents.textByPath(documentProvider, origin.path) ?: return contexts
        // The origin text is appended last, so index i of counts and vectors is context i, and the
        // last entry is the origin.
        val counts = (contexts.map { it.text } + originText).map { text ->
            IDENTIFIER.findAll(text).groupingBy { it.value }.eachCount()
        }
        // Each text adds a term at most once, because the count is taken over the key sets.
        val documentFrequency = counts.flatMap { it.keys }.groupingBy { it }.eachCount()
        val vectors = counts.map { termCounts ->
            val total = termCounts.values.sum().toDouble()
            // The smoothed IDF ln((1+N)/(1+df))+1 stays positive even for a term found in every
            // text. For example, with two contexts plus the origin (N = 3), a term in all three
            // texts gets ln(4/4)+1 = 1, and a term in one text gets ln(4/2)+1 ≈ 1.69. That factor
            // is multiplied by the term's share of its own text's tokens.
            termCounts.mapValues { (term, count) -> count / total * (ln((1.0 + counts.size) / (1 + documentFrequency.getValue(term))) + 1) }
        }
        val originVector = vectors.last()
        // Contexts keep their order. An unreadable origin returns the list unscored.
        return contexts.mapIndexed { i, context -> context.withMetric(TFIDFKey, cosine(vectors[i], originVector)) }
    }

    private fun cosine(a: Map<String, Double>, b: Map<String, Double>): Double {
        val norms = sqrt(a.values.sumOf { it * it }) * sqrt(b.values.sumOf { it * it })
        // A text with no identifiers has an empty vector and a zero norm, which yields 0.0 instead
        // of a division by zero.
        return if (norms == 0.0) 0.0 else a.entries.sumOf { (term, value) -> value * (b[term] ?: 0.0) } / norms
    }

    private companion object {
        /**
         * ASCII letters, digits and underscores only, and a token cannot start with a digit.
         */
        val IDENTIFIER = Regex("[A-Za-z_][A-Za-z0-9_]*")
    }
}
