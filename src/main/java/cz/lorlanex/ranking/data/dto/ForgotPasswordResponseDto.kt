/*
 * Carries a forgot-password reply whose optional fields default to reset enabled and a null
 * time-to-live.
 */
package cz.lorlanex.ranking.data.dto

data class ForgotPasswordResponseDto(
    val status: String,
    val message: String,
    val password_reset_enabled: Boolean = true,
    val password_reset_ttl_hours: Int? = null,
)
