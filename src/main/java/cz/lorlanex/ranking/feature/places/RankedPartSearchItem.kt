/*
 * Adds an integer rank to a PartSearchItem, and the rank takes part in equality and copy.
 */
package cz.lorlanex.ranking.feature.places

internal data class RankedPartSearchItem(
    val item: PartSearchItem,
    val rank: Int,
)
