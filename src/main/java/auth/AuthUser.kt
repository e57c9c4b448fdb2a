/*
 * Identifies a user by uid; a null uid still keys its own per-user state.
 */
package auth

data class AuthUser(val uid: String?)
