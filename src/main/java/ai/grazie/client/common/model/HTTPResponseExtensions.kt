/*
 * Parses the body text with the given serializer; the !! throws when the body is null.
 */
package ai.grazie.client.common.model

import ai.grazie.utils.json.JSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer

public inline fun <reified T> HTTPResponse.get(serializer: KSerializer<T> = serializer(), json: JSON = JSON.Default): T =
    json.parse(serializer, this.content!!)
