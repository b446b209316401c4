/*
 * Holds an upload reply: a status string plus a non-null UploadedMediaDto in media.
 */
package cz.lorlanex.ranking.data.dto

data class UploadMediaResponseDto(
    val status: String,
    val media: UploadedMediaDto
)
