package cz.lorlanex.ranking.feature.drafts

import cz.lorlanex.ranking.data.dto.LocalDraftDto

// Maps a list index to the content type of the draft at that index.
class ItemContentTypeAdapter(
    val contentType: (LocalDraftDto) -> Any?,
    private val items: List<LocalDraftDto>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
