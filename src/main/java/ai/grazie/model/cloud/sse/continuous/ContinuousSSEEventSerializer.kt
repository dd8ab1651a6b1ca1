/*
 * Serializes polymorphic continuous SSE events by handing subtype lookup to a base polymorphic
 * serializer, and uses a default serializer whenever that lookup yields null. The file-level
 * suppression lets it subclass the library's internal AbstractPolymorphicSerializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ai.grazie.model.cloud.sse.continuous

import kotlin.reflect.KClass
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer

@OptIn(InternalSerializationApi::class)
open class ContinuousSSEEventSerializer<T : ContinuousSSEEvent>(
    override val baseClass: KClass<T>,
    baseSerializer: KSerializer<T>,
    private val defaultSerializer: KSerializer<out T>
) : AbstractPolymorphicSerializer<T>() {

    /**
     * The cast throws ClassCastException at construction unless baseSerializer is an
     * AbstractPolymorphicSerializer, which both lookup overrides below need.
     */
    @Suppress("UNCHECKED_CAST")
    private val delegateSerializer = baseSerializer as AbstractPolymorphicSerializer<T>

    /**
     * Reusing the base descriptor keeps the encoded shape identical to the base serializer's.
     */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = delegateSerializer.descriptor

    /**
     * When the delegate finds no serializer for klassName, which may be null, decoding falls back
     * to defaultSerializer instead of returning null.
     */
    override fun findPolymorphicSerializerOrNull(decoder: CompositeDecoder, klassName: String?): DeserializationStrategy<out T> {
        return delegateSerializer.findPolymorphicSerializerOrNull(decoder, klassName)
            ?: defaultSerializer
    }

    override fun findPolymorphicSerializerOrNull(encoder: Encoder, value: T): SerializationStrategy<T> {
        return delegateSerializer.findPolymorphicSerializerOrNull(encoder, value)
            // Unknown subtypes fall back to the default serializer via an unchecked cast
            ?: defaultSerializer as SerializationStrategy<T>
    }
}
