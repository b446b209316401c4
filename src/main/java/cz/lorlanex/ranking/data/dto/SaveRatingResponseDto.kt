/*
 * Holds a save reply: a status, the rating_id and a separate server_status string.
 */
package cz.lorlanex.ranking.data.dto

data class SaveRatingResponseDto(
    val status: String,
    val rating_id: Int,
    val server_status: String
)
