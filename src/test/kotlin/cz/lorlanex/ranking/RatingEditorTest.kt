/*
 * Exercises the rating editor reached through the dashboard's Nové hodnocení. It covers saving a
 * draft with a note, scores and a picked photo and reopening it, keeping separate drafts per
 * place, a send refused for a missing criterion, a complete send, and the review prompt after
 * sending. openEditor goes through the region picker and a search typed without diacritics to a
 * place card. scoreCriteria picks options by row index, so both helpers rely on the editor listing
 * the five lite criteria in sort_order. Results are checked in RankingServer's ratings and in
 * LocalDraftStore.
 */
package cz.lorlanex.ranking

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.app.Activity
import android.content.Intent
import android.net.Uri
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RatingEditorTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The seeded "lite" criteria as the editor lists them (by sort_order): criterion ids.
    private val criterionIds = listOf(2, 4, 1, 5, 3)
    /**
     * Index 0 holds the label for score 1; each criterion row has one node of each label, so
     * onAllNodesWithText(label)[i] is that option in the i-th row.
     */
    private val scale = listOf("1 – slabé", "2 – podprůměrné", "3 – průměrné", "4 – dobré", "5 – výborné")

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    // Dashboard → "Nové hodnocení" → region and a search without diacritics → the part → editor.
    private fun openEditor(region: String, query: String, part: String) {
        waitForText("Přihlášený uživatel:", substring = true)
        compose.onNodeWithText("Nové hodnocení").performScrollTo().performClick()
        compose.onNodeWithText("Vybrat kraj").performClick()
        compose.onNodeWithText(region).performClick()
        // The query has no diacritics, but the place is then found by its name with diacritics.
        compose.onNodeWithText("Název obce nebo místní části").performTextInput(query)
        waitForText(part)
        compose.onNodeWithText(part).performClick()
        waitForText("Odeslat hodnocení")
    }

    // scores[i] is the 1-based choice for the i-th listed criterion; null leaves it unscored.
    private fun scoreCriteria(scores: List<Int?>) = scores.forEachIndexed { i, score ->
        if (score != null) compose.onAllNodesWithText(scale[score - 1])[i].performScrollTo().performClick()
    }

    /**
     * Scrolls first because the button may lie below the visible part of the editor.
     */
    private fun clickButton(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Sends a system back through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun savedDraftReopensFilled() {
        openEditor("Kraj Vysočina", "olesna", "Olešná")
        compose.onNodeWithText("Poznámka k místu").performTextInput("U rybníka")
        // Scores 4, 5, 3, 2 and 1 go to criteria 2, 4, 1, 5 and 3, in the listed order.
        scoreCriteria(listOf(4, 5, 3, 2, 1))
        // The system picker answers with a file; the editor keeps a copy in the app's files.
        val picked = File(app.context.cacheDir, "rybnik.jpg").apply { writeBytes(ByteArray(512)) }
        clickButton("Přidat fotku")
        // Robolectric records the picker launch instead of starting it, so its intent can be
        // checked and then answered.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        // Delivers RESULT_OK with the file's URI, as a picker returning that file would.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        waitForText("Fotka: rybnik.jpg")
        clickButton("Uložit draft")

        waitForText("Moje hodnocení")
        waitForText("Nové Město na Moravě • Olešná")
        // Saving a draft sends nothing: RankingServer has no ratings.
        assertTrue(app.server.ratings.isEmpty())
        compose.onNodeWithText("Nové Město na Moravě • Olešná").performClick()

        waitForText("Odeslat hodnocení")
        compose.onNodeWithText("U rybníka").assertIsDisplayed()
        compose.onNodeWithText("Fotka: rybnik.jpg").assertExists()
        // The stored media path is the editor's copy, not the picked file in the cache folder.
        val copy = File(runBlocking { LocalDraftStore(app.context).list() }.single().media.single().file_path)
        assertTrue(copy.parentFile == File(app.context.filesDir, "draft-media") && copy.length() == 512L)
        // The index picks the criterion row: row 0 scored 4, row 1 scored 5 and row 4 scored 1,
        // while row 0's score-1 option stays unselected.
        compose.onAllNodesWithText("4 – dobré")[0].performScrollTo().assertIsSelected()
        compose.onAllNodesWithText("5 – výborné")[1].performScrollTo().assertIsSelected()
        compose.onAllNodesWithText("1 – slabé")[4].performScrollTo().assertIsSelected()
        compose.onAllNodesWithText("1 – slabé")[0].performScrollTo().assertIsNotSelected()
    }

    @Test
    fun aPlaceTappedAfterAnOpenedDraftStartsEmpty() {
        openEditor("Kraj Vysočina", "olesna", "Olešná")
        compose.onNodeWithText("Poznámka k místu").performTextInput("U rybníka")
        clickButton("Uložit draft")
        waitForText("Moje hodnocení")
        // The first draft is kept here to compare against after a second place is saved.
        val kept = runBlocking { LocalDraftStore(app.context).list() }.single()

        // Drafts → the picker, where Olešná's card opens the kept draft.
        back()
        waitForText("U této obce už máš rozpracovaný draft.")
        compose.onNodeWithText("Olešná").performClick()
        waitForText("U rybníka")
        // Goes back from the opened draft to the picker, then searches for another place.
        back()
        compose.onNodeWithText("Název obce nebo místní části").performTextReplacement("pohled")
        waitForText("Pohledec")
        compose.onNodeWithText("Pohledec").performClick()
        waitForText("Odeslat hodnocení")
        // The new place's editor must not carry over the note from the draft opened before.
        compose.onNodeWithText("U rybníka").assertDoesNotExist()

        clickButton("Uložit draft")
        waitForText("Moje hodnocení")
        val drafts = runBlocking { LocalDraftStore(app.context).list() }
        // The first draft is unchanged, and a second draft exists for another part, two parts in
        // all.
        assertEquals(kept, drafts.single { it.id == kept.id })
        assertEquals(setOf(5, 6), drafts.map { it.part_id }.toSet())
    }

    @Test
    fun sendWithMissingCriterionIsRefused() {
        openEditor("Kraj Vysočina", "horka", "Horka-Domky")
        // null leaves the third listed criterion, Doprava, unscored.
        scoreCriteria(listOf(3, 3, null, 3, 3))
        clickButton("Odeslat hodnocení")

        // This wording differs from RankingServer's missing-score message, and no rating arrived,
        // so the editor refuses before sending.
        waitForText("Chybí hodnocení kritérií: Doprava.")
        assertTrue(app.server.ratings.isEmpty())
    }

    @Test
    fun completeRatingIsSubmitted() {
        openEditor("Jihomoravský kraj", "klepacov", "Klepačov")
        scoreCriteria(listOf(5, 4, 3, 2, 1))
        clickButton("Odeslat hodnocení")

        waitForText("Moje hodnocení")
        val rating = app.server.ratings.single()
        assertEquals("submitted", rating.status)
        assertEquals(10, rating.partId)
        // zip pairs each listed criterion id with its chosen score: 2→5.0, 4→4.0, 1→3.0, 5→2.0 and
        // 3→1.0.
        assertEquals(criterionIds.zip(listOf(5.0, 4.0, 3.0, 2.0, 1.0)).toMap(), rating.scores)
        compose.onNodeWithText("Moje hodnocení").assertIsDisplayed()
    }

    @Test
    fun aSentRatingAsksForAReviewOnceBackOnTheDashboard() {
        openEditor("Jihomoravský kraj", "tech", "Těchov")
        scoreCriteria(listOf(3, 3, 3, 3, 3))
        clickButton("Odeslat hodnocení")
        waitForText("Odeslaná hodnocení")
        // Returns the next intent Robolectric recorded as started and consumes it, or returns
        // null.
        fun nextStarted(): Intent? = shadowOf(compose.activity).nextStartedActivity

        // These two back steps return to the dashboard, where the prompt is expected.
        back()
        back()
        // No Play Store here, so the finished review flow goes on to the store listing.
        compose.waitUntil(10_000) { nextStarted()?.also { assertEquals("market://details?id=cz.lorlanex.ranking", it.dataString) } != null }
        // Opening the rated list and coming back is a second return to the dashboard with the same
        // sent rating.
        clickButton("Rozpracované hodnocení")
        waitForText("Odeslaná hodnocení")
        back()
        // The same rating again: nothing is started within a few seconds of the dashboard.
        assertThrows(ComposeTimeoutException::class.java) { compose.waitUntil(3_000) { nextStarted() != null } }
    }
}
