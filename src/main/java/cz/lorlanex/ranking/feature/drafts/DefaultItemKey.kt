package cz.lorlanex.ranking.feature.drafts

// Default key of a drafts list item: none.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Accepts any value and always returns null, so items get no key.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
