package ai.grazie.model.nlp.encoder

/**
 * Turns a text into token ids.
 */
interface TextEncoder {
    /**
     * Ids are returned as a primitive array, so no token is boxed.
     */
    fun encode(text: String): IntArray
}
