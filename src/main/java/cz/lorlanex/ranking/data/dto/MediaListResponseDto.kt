/*
 * Reply that pairs a status string with a list of uploaded media details.
 */
package cz.lorlanex.ranking.data.dto

data class MediaListResponseDto(
    val status: String,
    val media: List<UploadedMediaDetailDto>,
)
