package cz.lorlanex.ranking.data.dto

/**
 * Body of the forgotten-password request: only the account's e-mail.
 */
data class ForgotPasswordRequestDto(
    val email: String,
)
