/*
 * Describes one media file attached to a draft; id, media_type and file_path must be given.
 */
package cz.lorlanex.ranking.data.dto

data class LocalDraftMediaDto(
    val id: String,
    val media_type: String,
    val file_path: String,
    val file_name: String? = null,
    val mime_type: String? = null,
    val caption: String? = null,
    val created_at: String? = null,
)
