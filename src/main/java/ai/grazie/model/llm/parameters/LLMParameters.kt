package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes

/**
 * Json keys, so stored values are parsed into the type each reader asks for.
 */
@Suppress("DEPRECATION")
object LLMParameters {
    /**
     * These strings are the stored names, snake_case as in top_p, so renaming one orphans stored
     * values.
     */
    val Temperature: Attributes.Key = Attributes.Key.Json("temperature")
    val Seed: Attributes.Key = Attributes.Key.Json("seed")
    val TopP: Attributes.Key = Attributes.Key.Json("top_p")
    val TopK: Attributes.Key = Attributes.Key.Json("top_k")
    val ResponseFormat: Attributes.Key = Attributes.Key.Json("response_format")
}
