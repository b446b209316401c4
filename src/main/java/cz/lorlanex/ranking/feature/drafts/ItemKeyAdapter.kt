package cz.lorlanex.ranking.feature.drafts

import cz.lorlanex.ranking.data.dto.LocalDraftDto

// Maps a list index to the key of the draft at that index.
class ItemKeyAdapter(
    val key: (LocalDraftDto) -> Any?,
    private val items: List<LocalDraftDto>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
