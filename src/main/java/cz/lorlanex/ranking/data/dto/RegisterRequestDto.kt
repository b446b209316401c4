/*
 * Carries registration credentials, a device label and both consent flags as booleans.
 */
package cz.lorlanex.ranking.data.dto

data class RegisterRequestDto(
    val display_name: String,
    val email: String,
    val password: String,
    val device_label: String,
    val privacy_policy_accepted: Boolean,
    val terms_accepted: Boolean,
)
