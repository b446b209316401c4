/*
 * Renders one row of the local drafts list: the index picks a draft from items and LocalDraftCard
 * gets its callbacks. Edit calls the caller's handler, while delete and submit only write the
 * draft into the shared pending states.
 */
package cz.lorlanex.ranking.feature.drafts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cz.lorlanex.ranking.data.dto.LocalDraftDto

// Row content of the local drafts list: a card with edit, delete and submit actions.
class DraftItemContent(
    private val items: List<LocalDraftDto>,
    private val onEditDraft: (LocalDraftDto) -> Unit,
    val pendingDeleteDraft: MutableState<LocalDraftDto?>,
    val pendingSubmitDraft: MutableState<LocalDraftDto?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val onEdit = remember(onEditDraft, item) { { onEditDraft(item) } }
        // Keyed on item, so a row showing a different draft never marks the previous one as
        // pending.
        val onDelete = remember(item) { { pendingDeleteDraft.value = item } }
        val onSubmit = remember(item) { { pendingSubmitDraft.value = item } }
        LocalDraftCard(dto = item, onEdit = onEdit, onDelete = onDelete, onSubmit = onSubmit)
    }
}
