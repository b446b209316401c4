/*
 * Lets the user choose a place to rate, meaning a unit and optionally one of its parts. The user
 * first picks a region, then types a query of at least two characters; matching ignores accents
 * and case, and the ranked parts come from that region's units. When the screen starts, and
 * whenever the current period changes, it loads the user's sent ratings from the API and the local
 * drafts from the store. Each search result and the selected unit are checked against both lists
 * for the current period. That check decides whether a tap opens a draft, marks the place as
 * already rated, or calls onContinue.
 */
package cz.lorlanex.ranking.feature.places

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.app.SelectedPlace
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.RatingsApi
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import cz.lorlanex.ranking.data.dto.MobileRatingDto
import cz.lorlanex.ranking.data.dto.PartDto
import cz.lorlanex.ranking.data.dto.UnitDto
import java.text.Normalizer
import java.util.Locale

/**
 * A rating matches when the unit matches and the part matches exactly; a null partId matches only
 * ratings without a part. Example: unitId 5 with partId null matches a rating with part_id null,
 * but not one with part_id 7.
 */
private fun MobileRatingDto.matchesPlace(unitId: Int, partId: Int?): Boolean {
    if (unit_id != unitId) return false
    return if (partId != null) part_id == partId else part_id == null
}

/**
 * Applies the same unit-and-part rule as the rating version, here to local drafts.
 */
private fun LocalDraftDto.matchesPlace(unitId: Int, partId: Int?): Boolean {
    if (unit_id != unitId) return false
    return if (partId != null) part_id == partId else part_id == null
}

/**
 * A null bootstrap leaves the screen with no regions, units, parts or period, so no search can
 * produce results.
 */
@Composable
fun PlacePickerScreen(bootstrap: BootstrapPayloadDto?, onContinue: (SelectedPlace) -> Unit, onOpenExistingDraft: (String) -> Unit) {
    val context = LocalContext.current
    // The API client and the draft store are built once per context, not on every recomposition.
    val api = remember(context) { ApiClient.create(context).create(RatingsApi::class.java) }
    val store = remember(context) { LocalDraftStore(context) }
    // Query, region and dropdown state use rememberSaveable and survive recreation; the selection
    // and the loaded lists below use plain remember, so they start empty again after recreation.
    var query by rememberSaveable { mutableStateOf("") }
    var region by rememberSaveable { mutableStateOf("") }
    var regionExpanded by rememberSaveable { mutableStateOf(false) }
    var selectedUnit by remember { mutableStateOf<UnitDto?>(null) }
    var selectedPart by remember { mutableStateOf<PartDto?>(null) }
    var sentRatings by remember { mutableStateOf<List<MobileRatingDto>>(emptyList()) }
    var localDrafts by remember { mutableStateOf<List<LocalDraftDto>>(emptyList()) }
    // The part is cleared together with the unit because a part is only meaningful within its
    // unit.
    fun clearSelectedUnit() {
        selectedUnit = null
        selectedPart = null
    }
    fun resetForm() {
        query = ""
        region = ""
        clearSelectedUnit()
    }
    // The current period is the first bootstrap period; it is null when bootstrap is null or the
    // list is empty.
    val currentPeriodId = bootstrap?.periods?.firstOrNull()?.id
    // Keyed on the period id, so loading reruns only when that id changes; with no period both
    // lists are emptied and nothing is fetched.
    LaunchedEffect(currentPeriodId) {
        if (currentPeriodId == null) {
            sentRatings = emptyList()
            localDrafts = emptyList()
            return@LaunchedEffect
        }
        // Only non-draft server ratings are kept; any failure of the request yields an empty list,
        // so results simply show no "already rated" markers.
        sentRatings = try {
            api.myRatings().ratings.filter { it.status != "draft" }
        } catch (e: Exception) {
            emptyList()
        }
        // Drafts are read after the API call finishes and, unlike that call, not inside a try.
        localDrafts = store.list()
    }

    val units = bootstrap?.units.orEmpty()
    val parts = bootstrap?.parts.orEmpty()
    // Lets each part find its unit by id when the search results are built.
    val unitsById = remember(units) { units.associateBy { it.id } }
    // Region names are trimmed, and blank or missing ones are dropped, then deduplicated and
    // sorted for the dropdown.
    val regions = remember(units) { units.mapNotNull { it.region_name?.trim()?.takeIf { value -> value.isNotBlank() } }.distinct().sorted() }
    // Returns an empty list until a region is chosen and the normalized query has at least two
    // characters.
    val searchResults = remember(query, parts, unitsById, region) {
        val normalizedQuery = normalizeText(query)
        if (region.isBlank() || normalizedQuery.length < 2) emptyList()
        else parts
            .asSequence()
            .mapNotNull { part ->
                val unit = unitsById[part.unit_id] ?: return@mapNotNull null
                PartSearchItem(part = part, unit = unit)
            }
            .mapNotNull { item ->
                if (item.unit.region_name != region) return@mapNotNull null
                val partName = normalizeText(item.part.name)
                val unitName = normalizeText(item.unit.name)
                val districtName = normalizeText(item.unit.district_name ?: "")
                // Lower rank is a better match; an item that meets none of the cases is dropped.
                // Example: with query "novy", the part "Nové Město - Nový Dvůr" fails rank 0, but
                // its token "novy dvur" after the dash starts with the query, giving rank 1.
                val rank = when {
                    partName.startsWith(normalizedQuery) -> 0
                    partName.split("-").any { token -> token.trim().startsWith(normalizedQuery) } -> 1
                    unitName.startsWith(normalizedQuery) -> 2
                    partName.contains(normalizedQuery) -> 3
                    unitName.contains(normalizedQuery) -> 4
                    districtName.contains(normalizedQuery) -> 5
                    else -> null
                } ?: return@mapNotNull null
                RankedPartSearchItem(item = item, rank = rank)
            }
            .sortedWith(
                compareBy<RankedPartSearchItem> { it.rank }
                    .thenBy { if (it.item.part.part_type == "main") 1 else 0 }
                    .thenBy { normalizeText(it.item.part.name) }
                    .thenBy { normalizeText(it.item.unit.name) },
            )
            .map { it.item }
            .take(20)
            .toList()
    }

    // Lists every part of the selected unit, ordered by sort_order and then by name; the list is
    // empty when no unit is selected or bootstrap is null.
    val unitParts = remember(selectedUnit, bootstrap) {
        if (selectedUnit != null && bootstrap != null) bootstrap.parts.filter { it.unit_id == selectedUnit!!.id }.sortedWith(compareBy<PartDto> { it.sort_order }.thenBy { it.name }) else emptyList()
    }
    // The first part of type "main" stands in as the part id when the user has not picked one.
    val mainPart = remember(unitParts) { unitParts.firstOrNull { it.part_type == "main" } }
    // Finds a current-period, non-excluded rating for the selected place. Example: with no part
    // picked and main part 12, only ratings with part_id 12 match. If the unit has no main part,
    // only ratings without a part match.
    val selectedRating = remember(selectedUnit, selectedPart, mainPart, sentRatings, currentPeriodId) {
        val unit = selectedUnit ?: return@remember null
        val effectivePartId = selectedPart?.id ?: mainPart?.id
        sentRatings.firstOrNull { rating ->
            rating.period_id == currentPeriodId && rating.status != "excluded" && rating.matchesPlace(unit.id, effectivePartId)
        }
    }
    // Same lookup for local drafts; drafts are not filtered by status.
    val selectedDraft = remember(selectedUnit, selectedPart, mainPart, localDrafts, currentPeriodId) {
        val unit = selectedUnit ?: return@remember null
        val effectivePartId = selectedPart?.id ?: mainPart?.id
        localDrafts.firstOrNull { draft ->
            draft.period_id == currentPeriodId && draft.matchesPlace(unit.id, effectivePartId)
        }
    }
    // Padding for the navigation bars and the keyboard keeps the bottom buttons reachable while
    // typing.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Výběr místa", style = MaterialTheme.typography.headlineSmall)
        Text("Vyhledávání funguje nad místními částmi obcí i bez diakritiky.")
        // The first menu item clears the region; changing the region does not clear a selected
        // unit.
        Column {
            OutlinedButton(
                onClick = { regionExpanded = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (region.isBlank()) "Vybrat kraj" else region) }
            DropdownMenu(expanded = regionExpanded, onDismissRequest = { regionExpanded = false }) {
                DropdownMenuItem(text = { Text("Zrušit výběr") }, onClick = { region = ""; regionExpanded = false })
                regions.forEach { value ->
                    DropdownMenuItem(text = { Text(value) }, onClick = { region = value; regionExpanded = false })
                }
            }
        }
        // The field stays disabled until a region is chosen. Editing clears the selection unless
        // the new text still normalizes to the selected part's name, or to the unit's name when no
        // part is picked. For example, retyping "Brno" as "brno" keeps it.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                if (selectedUnit != null && normalizeText(it) != normalizeText((selectedPart?.name ?: selectedUnit?.name).orEmpty())) {
                    clearSelectedUnit()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = region.isNotBlank(),
            label = { Text("Název obce nebo místní části") },
            supportingText = {
                Text(if (region.isBlank()) "Nejdřív vyber kraj. Potom můžeš hledat místní části bez diakritiky." else "Piš aspoň 2 znaky. Výsledky zvýhodňují shodu od začátku názvu místní části.")
            },
        )
        // The cancel button appears only while a unit is selected.
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selectedUnit != null) {
                OutlinedButton(onClick = { clearSelectedUnit() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Zrušit výběr obce")
                }
            }
        }
        if (region.isBlank()) {
            Card(modifier = Modifier.fillMaxWidth()) { Text(text = "Nejdřív vyber kraj. Potom můžeš začít psát název obce bez ohledu na diakritiku.", modifier = Modifier.padding(12.dp)) }
        } else if (searchResults.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each result checks its own part id, with no fallback to the main part.
                searchResults.forEach { item ->
                    val existingRating = sentRatings.firstOrNull { rating ->
                        rating.period_id == currentPeriodId && rating.status != "excluded" && rating.matchesPlace(item.unit.id, item.part.id)
                    }
                    val existingDraft = localDrafts.firstOrNull { draft ->
                        draft.period_id == currentPeriodId && draft.matchesPlace(item.unit.id, item.part.id)
                    }
                    Card(modifier = Modifier.fillMaxWidth().clickable {
                        // A draft wins over a rating. A rated place is selected instead of being
                        // continued, so the warning section below appears. Otherwise the part name
                        // becomes the place label, and a missing region or district becomes an
                        // empty string.
                        when {
                            existingDraft != null -> onOpenExistingDraft(existingDraft.id)
                            existingRating != null -> {
                                selectedUnit = item.unit
                                selectedPart = item.part
                            }
                            else -> onContinue(
                                SelectedPlace(
                                    unitId = item.unit.id,
                                    unitName = item.unit.name,
                                    partId = item.part.id,
                                    partName = item.part.name,
                                    placeLabel = item.part.name,
                                    regionName = item.unit.region_name.orEmpty(),
                                    districtName = item.unit.district_name.orEmpty(),
                                ),
                            )
                        }
                    }) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(item.part.name, style = MaterialTheme.typography.titleMedium)
                            Text(if (item.part.part_type == "main") "hlavni cast obce ${item.unit.name}" else "cast obce ${item.unit.name}", style = MaterialTheme.typography.bodyMedium)
                            Text("${item.unit.district_name.orEmpty()} • ${item.unit.region_name.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                            // The labels follow the same order: the draft note first, then the
                            // rated warning.
                            when {
                                existingDraft != null -> Text("U této obce už máš rozpracovaný draft.", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                                existingRating != null -> Text("Tuto obec už máš v aktuálním ročníku ohodnocenou.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // Also shows when the query has only one character, because results stay empty below two.
        if (region.isNotBlank() && query.isNotBlank() && searchResults.isEmpty() && selectedUnit == null) {
            Card(modifier = Modifier.fillMaxWidth()) { Text(text = "V aktuálním číselníku jsme k tomuhle kraji a textu místní část nenašli.", modifier = Modifier.padding(12.dp)) }
        }
        if (selectedUnit != null) {
            Text("Vybraná obec: ${selectedUnit?.name}", style = MaterialTheme.typography.titleMedium)
            selectedPart?.let { part -> Text("Vybraná část: ${part.name}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
            Text("Když chceš hodnotit jiné místo, použij `Zrušit výběr obce` nebo dole `Vyčistit formulář`.", style = MaterialTheme.typography.bodySmall)
            // The draft message takes precedence over the rated message, matching the tap
            // behaviour of the results.
            when {
                selectedDraft != null -> Text("Pro tuto obec už máš draft. Místo zakládání nového hodnocení se otevře existující rozpracovaná verze.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                selectedRating != null -> Text("Tuto obec už máš v aktuálním ročníku ohodnocenou, nové hodnocení proto nelze založit.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            // Part choices show only while no part is picked. Tapping one sets selectedPart, which
            // hides the list and recomputes selectedRating and selectedDraft for that part.
            if (selectedPart == null && unitParts.isNotEmpty()) {
                Text("Část obce je volitelná. Když nic nevybereš, backend použije hlavní obec.")
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    unitParts.forEach { part ->
                        Card(modifier = Modifier.fillMaxWidth().clickable { selectedPart = part }) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text(part.name + if (part.part_type == "main") " (hlavní obec)" else "", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
            }
        }
        // Reset clears the query, region and selection; the loaded ratings and drafts stay as they
        // are.
        OutlinedButton(onClick = { resetForm() }, modifier = Modifier.fillMaxWidth()) {
            Text("Vyčistit formulář")
        }
    }
}

// Strips diacritics and lowercases so that search matching ignores accents and case.
private fun normalizeText(value: String): String {
    // NFD turns a letter such as "č" into a base letter plus a combining mark, which the regex
    // then removes; lowercasing with Locale.ROOT avoids locale-specific case rules. Example:
    // "České Budějovice" becomes "ceske budejovice".
    val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
    return Regex("\\p{InCombiningDiacriticalMarks}+").replace(decomposed, "").lowercase(Locale.ROOT).trim()
}
