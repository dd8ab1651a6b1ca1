/*
 * Describes a service endpoint by its path, with an empty prefix and GET by default; typed
 * endpoints add request and response type information.
 */
package ai.grazie.model.cloud

import kotlin.reflect.KClass
import kotlin.reflect.KType

interface API {
    val path: String
    val prefix: String get() = ""
    val httpMethod: HttpMethod get() = HttpMethod.Get
}

interface TypedApi<Req : Any, Resp : Any> : API {
    val requestType: TypeInfo<Req>
    val responseType: TypeInfo<Resp>
}

class TypeInfo<T : Any>(val type: KType, val kClass: KClass<T>)

enum class HttpMethod {
    Get, Post
}
