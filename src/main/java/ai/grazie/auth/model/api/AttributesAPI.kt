/*
 * Describes one typed endpoint: a POST that carries a set of attribute keys and is answered with
 * an Attributes value, both serializable.
 */
package ai.grazie.auth.model.api

import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.TypeInfo
import ai.grazie.model.cloud.TypedApi
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf

object AttributesAPI {
    object Get : TypedApi<Get.Request, Get.Response> {
        @Serializable
        data class Request(val attributes: Set<Attributes.Key>)

        @Serializable
        data class Response(val attributes: Attributes)

        /**
         * Both the full type from typeOf and the plain class are kept, so generic type arguments
         * stay available alongside the class.
         */
        override val requestType = TypeInfo(typeOf<Request>(), Request::class)
        override val responseType = TypeInfo(typeOf<Response>(), Response::class)
        override val httpMethod = HttpMethod.Post
        override val prefix = "/api/admin"
        override val path = "/attributes/get"
    }
}
