/*
 * Holds a string-keyed map of JSON values with keyed lookup; build applies a DataHolderBuilder
 * block to a fresh builder and returns that builder's build result.
 */
package ai.grazie.utils.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Flat parameter map; JSON only (see DataHolderSerializer).
 */
@Serializable(with = DataHolderSerializer::class)
data class DataHolder(val data: Map<String, JsonElement>) {
    operator fun get(key: String): JsonElement? = data[key]

    companion object {
        fun build(builder: DataHolderBuilder.() -> Unit): DataHolder = DataHolderBuilder().apply(builder).build()
    }
}
