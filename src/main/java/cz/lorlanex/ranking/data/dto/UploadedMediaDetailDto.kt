/*
 * Describes one stored media file tied to a rating, with type, size, optional duration, location,
 * capture time, caption and timestamps.
 */
package cz.lorlanex.ranking.data.dto

/**
 * Every nullable field defaults to null and sort_order defaults to 0, so a caller must supply only
 * id, rating_id, media_type, file_path, mime_type and file_size.
 */
data class UploadedMediaDetailDto(
    val id: Int,
    val rating_id: Int,
    val media_type: String,
    val file_path: String,
    val file_name: String? = null,
    val mime_type: String,
    val file_size: Long,
    val duration_seconds: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val captured_at: String? = null,
    val caption: String? = null,
    val sort_order: Int = 0,
    val created_at: String? = null,
    val updated_at: String? = null
)
