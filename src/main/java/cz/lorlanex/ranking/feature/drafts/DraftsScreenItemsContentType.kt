/*
 * Maps a list index to the content type that contentType gives items[i].
 */
package cz.lorlanex.ranking.feature.drafts

internal class DraftsScreenItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
