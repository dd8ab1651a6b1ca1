/*
 * Authentication kinds, each carrying a token; here a user token is the only kind.
 */
package ai.grazie.model.cloud

sealed class AuthType {
    abstract val token: String

    data class User(override val token: String) : AuthType()
}
