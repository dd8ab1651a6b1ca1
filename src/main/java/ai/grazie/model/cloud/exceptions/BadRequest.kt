/*
 * Bad-request failures as IllegalArgumentException; requireOrBadRequest builds the message only
 * when the check fails.
 */
package ai.grazie.model.cloud.exceptions

class BadRequestException(message: String) : IllegalArgumentException(message)

fun badRequest(message: String): Nothing = throw BadRequestException(message)

inline fun requireOrBadRequest(value: Boolean, lazyMessage: () -> String) {
    if (!value) badRequest(lazyMessage())
}
