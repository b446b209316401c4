/*
 * Groups a criterion's explanatory texts; only audio_guide_path is nullable, so callers must
 * handle a missing audio guide.
 */
package cz.lorlanex.ranking.data.dto

data class CriterionGuideDto(
    val title: String,
    val intro: String,
    val meaning: String,
    val why: String,
    val quick: String,
    val score_reading: String,
    val says: String,
    val audio_guide_path: String?,
)
