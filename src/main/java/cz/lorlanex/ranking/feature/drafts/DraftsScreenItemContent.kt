/*
 * Renders the lazy list row at index i by drawing items[i] as a SentRatingCard.
 */
package cz.lorlanex.ranking.feature.drafts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cz.lorlanex.ranking.data.dto.MobileRatingDto

internal class DraftsScreenItemContent(
    private val items: List<Any?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The cast throws ClassCastException unless items[i] is a MobileRatingDto.
        val dto = items[i] as MobileRatingDto
        SentRatingCard(dto)
    }
}
