/*
 * The tokens of a signed-in user, as GoTrueAuthStore keeps them across app restarts.
 */
package it.selvitro.core.auth

import kotlinx.serialization.Serializable

/** A session; [expiresAt] is the access token's expiry in epoch seconds. */
@Serializable
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val email: String,
)
