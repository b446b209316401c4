/*
 * A generic status reply for the delete and submit calls, with an optional message.
 */
package cz.lorlanex.ranking.data.dto

data class ApiStatusResponseDto(
    val status: String,
    val message: String? = null,
)
