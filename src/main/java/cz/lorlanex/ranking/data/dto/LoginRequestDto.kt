/*
 * Groups the email, password and device label of a login request, all three required.
 */
package cz.lorlanex.ranking.data.dto

data class LoginRequestDto(
    val email: String,
    val password: String,
    val device_label: String,
)
