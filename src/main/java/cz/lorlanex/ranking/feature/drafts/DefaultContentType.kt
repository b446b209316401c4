package cz.lorlanex.ranking.feature.drafts

// Default content type of a drafts list item: none.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Always returns null, so every item reports the same content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
