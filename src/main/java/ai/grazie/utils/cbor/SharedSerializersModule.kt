package ai.grazie.utils.cbor

import kotlinx.serialization.modules.SerializersModule

/**
 * Types registered for every CBOR.Default user; none so far.
 */
val SharedSerializersModule: SerializersModule = SerializersModule { }
