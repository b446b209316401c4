package cz.lorlanex.ranking.feature.drafts

// Per-index key, content type and content lambdas for DraftsScreen's lazy list.

internal class DraftsScreenItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key is computed from the item rather than its index, so it stays with the item when the
     * list is reordered.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
