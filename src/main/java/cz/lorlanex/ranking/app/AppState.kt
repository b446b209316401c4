/*
 * Keeps selections shared across screens as Compose snapshot state, so any composable reading a
 * field recomposes when another screen assigns it.
 */
package cz.lorlanex.ranking.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import cz.lorlanex.ranking.data.dto.CriterionDto
import cz.lorlanex.ranking.data.dto.LocalDraftDto

class AppState {
    var bootstrap: BootstrapPayloadDto? by mutableStateOf(null)
    var selectedPlace: SelectedPlace by mutableStateOf(SelectedPlace())
    var selectedCriterion: CriterionDto? by mutableStateOf(null)
    var lastSavedRatingId: Int? by mutableStateOf(null)
    var editingDraft: LocalDraftDto? by mutableStateOf(null)

    fun clearSelectedPlace() {
        // Resets to a SelectedPlace built from its defaults (null ids, empty strings), not to
        // null, so readers never null-check it.
        selectedPlace = SelectedPlace()
    }

    fun clearSelectedCriterion() {
        selectedCriterion = null
    }

    fun clearEditingDraft() {
        editingDraft = null
    }
}
