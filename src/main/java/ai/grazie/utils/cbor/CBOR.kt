/*
 * Wraps a kotlinx Cbor instance so values turn into CBOR bytes and back, with each call delegating
 * straight to it; the reified bytes overload resolves the serializer for T and hands off to the
 * explicit one.
 */
package ai.grazie.utils.cbor

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.modules.plus
import kotlinx.serialization.serializer

@OptIn(ExperimentalSerializationApi::class)
abstract class CBOR(val cbor: Cbor) {
    object Default : CBOR(Cbor {
        /**
         * Plus-assign merges the shared module into the builder's existing module.
         */
        serializersModule += SharedSerializersModule
    })

    fun <T : Any> bytes(serializer: SerializationStrategy<T>, value: T): ByteArray {
        return cbor.encodeToByteArray(serializer, value)
    }

    inline fun <reified T : Any> bytes(value: T): ByteArray {
        return bytes(serializer(), value)
    }

    fun <T> parse(serializer: DeserializationStrategy<T>, value: ByteArray): T {
        return cbor.decodeFromByteArray(serializer, value)
    }

    companion object
}
