/*
 * Summarises one media file; file_name may be null but has no default, so callers must always pass
 * it.
 */
package cz.lorlanex.ranking.data.dto

data class UploadedMediaDto(
    val id: Int,
    val media_type: String,
    val file_path: String,
    val file_name: String?,
    val mime_type: String,
    val file_size: Long
)
