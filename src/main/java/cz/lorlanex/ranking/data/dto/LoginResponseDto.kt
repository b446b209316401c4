/*
 * Login reply with an access token, its type, optional expiry and the user.
 */
package cz.lorlanex.ranking.data.dto

data class LoginResponseDto(
    val status: String,
    val token_type: String,
    val access_token: String,
    val expires_at: String?,
    val gdpr: GdprInfoDto? = null,
    val user: ApiUserDto,
)
