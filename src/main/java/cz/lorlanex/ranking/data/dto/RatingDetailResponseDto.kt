/*
 * Groups a status with one rating detail and its scores and media.
 */
package cz.lorlanex.ranking.data.dto

data class RatingDetailResponseDto(
    val status: String,
    val rating: MobileRatingDetailDto,
    val scores: List<MobileRatingScoreDto> = emptyList(),
    val media: List<UploadedMediaDetailDto> = emptyList(),
)
