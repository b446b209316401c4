/*
 * Place selection whose ids and names default to null and whose text fields default to empty
 * strings.
 */
package cz.lorlanex.ranking.app

data class SelectedPlace(
    val unitId: Int? = null,
    val unitName: String? = null,
    val partId: Int? = null,
    val partName: String? = null,
    val placeLabel: String = "",
    val regionName: String = "",
    val districtName: String = "",
    val placeNote: String = ""
)
