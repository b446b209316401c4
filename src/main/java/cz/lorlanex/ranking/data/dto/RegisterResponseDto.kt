/*
 * Holds the access token with its type and nullable expiry, the user, and optional gdpr info.
 */
package cz.lorlanex.ranking.data.dto

data class RegisterResponseDto(
    val status: String,
    val token_type: String,
    val access_token: String,
    val expires_at: String?,
    val gdpr: GdprInfoDto? = null,
    val user: ApiUserDto,
)
