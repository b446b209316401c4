/*
 * Wraps a status string together with the list of MobileRatingDto records.
 */
package cz.lorlanex.ranking.data.dto

data class MyRatingsResponseDto(
    val status: String,
    val ratings: List<MobileRatingDto>
)
