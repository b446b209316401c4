/*
 * Holds an optional access token, its expiry and a display name, all defaulting to null.
 */
package cz.lorlanex.ranking.core.datastore

data class SessionState(
    val accessToken: String? = null,
    val expiresAt: Long? = null,
    val displayName: String? = null,
)
