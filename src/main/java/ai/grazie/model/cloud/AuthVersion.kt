/*
 * Versions of the authentication scheme; V5 is the only one.
 */
package ai.grazie.model.cloud

enum class AuthVersion {
    V5
}
