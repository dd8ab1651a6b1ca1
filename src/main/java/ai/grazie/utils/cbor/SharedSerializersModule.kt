package ai.grazie.utils.cbor

import kotlinx.serialization.modules.SerializersModule

/**
 * Types registered for every CBOR.Default user; none so far.
 */
val SharedSerializersModule: SerializersModule = SerializersModule { }

operator fun SerializersModule.plus(other: SerializersModule): SerializersModule = SerializersModule {
    include(this@plus)
    include(other)
}
