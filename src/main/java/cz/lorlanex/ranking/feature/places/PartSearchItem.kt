/*
 * Bundles a PartDto with a UnitDto in one data class, so equality compares both fields.
 */
package cz.lorlanex.ranking.feature.places

import cz.lorlanex.ranking.data.dto.PartDto
import cz.lorlanex.ranking.data.dto.UnitDto

internal data class PartSearchItem(
    val part: PartDto,
    val unit: UnitDto,
)
