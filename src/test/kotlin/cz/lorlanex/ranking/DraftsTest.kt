/*
 * Tests the drafts list opened from the dashboard: sending a stored draft, a send that
 * RankingServer refuses, deleting a draft, and listing drafts while the server is down.
 * openDraftsWith builds a draft from the cached bootstrap, saves it straight into LocalDraftStore
 * without going through the editor, and opens the list. Tests then act through confirm and check
 * both RankingServer's ratings and the phone's store. Each scored criterion gets 4.0, and the
 * draft uses the first cached period and the lite type.
 */
package cz.lorlanex.ranking

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cz.lorlanex.ranking.core.datastore.BootstrapCacheStore
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import cz.lorlanex.ranking.data.dto.LocalDraftMediaDto
import cz.lorlanex.ranking.data.dto.LocalDraftScoreDto
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val store get() = LocalDraftStore(app.context)
    /**
     * This is the card title the list shows for the draft, built from its unit_name and part_name
     * joined with a bullet.
     */
    private val card = "Žďár nad Sázavou • Zámek"

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** After the dashboard's sync, keeps a draft of Zámek scored 4 on the synced "lite" criteria, then opens the drafts list. */
    private fun openDraftsWith(unscored: Int = 0, photo: File? = null, beforeOpening: () -> Unit = {}): LocalDraftDto {
        waitForText("Přihlášený uživatel:", substring = true)
        val draft = runBlocking {
            // The !! fails the test with a NullPointerException if no bootstrap is cached at this
            // point.
            val bootstrap = BootstrapCacheStore(app.context).get()!!
            val lite = bootstrap.types.first { it.code == "lite" }
            // dropLast leaves the last criteria unscored: with unscored = 1 and five lite
            // criteria, four get 4.0 and the fifth has no score.
            val criteria = bootstrap.criteria.filter { it.ranking_type_id == lite.id }.dropLast(unscored)
            // media holds one photo entry only when a file is passed, and its path is that file
            // itself.
            LocalDraftDto(
                id = "draft-1", period_id = bootstrap.periods.first().id, ranking_type_id = lite.id,
                unit_id = 1, unit_name = "Žďár nad Sázavou", part_id = 2, part_name = "Zámek",
                scores = criteria.map { LocalDraftScoreDto(it.id, 4.0) },
                media = listOfNotNull(photo?.let { LocalDraftMediaDto("m-1", "photo", it.path, it.name, "image/jpeg") }),
            ).also { store.save(it) }
        }
        // Runs after the draft is saved but before the list opens, so a test can change the server
        // in between.
        beforeOpening()
        compose.onNodeWithText("Rozpracované hodnocení").performScrollTo().performClick()
        waitForText(card)
        return draft
    }

    private fun confirm(action: String, button: String) {
        // Finds the action by its icon's content description, then confirms it in the dialog by
        // the button text.
        compose.onNodeWithContentDescription(action).performClick()
        compose.onNodeWithText(button).performClick()
    }

    @Test
    fun sendingADraftLeavesItOnTheServerWithItsPhotoAndNotOnThePhone() {
        // The file has 2048 bytes so the uploaded size can be checked exactly.
        val photo = File(app.context.filesDir, "photo.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val draft = openDraftsWith(photo = photo)
        confirm("Odeslat draft", "Odeslat")
        waitForText("Odeslané hodnocení")

        val rating = app.server.ratings.single()
        assertEquals("submitted", rating.status)
        // RankingServer keys scores by criterion id, so the draft's scores are mapped the same way
        // before comparing.
        assertEquals(draft.scores.associate { it.criterion_id to it.score }, rating.scores)
        // RankingServer records the size by reading the multipart file part to its end.
        assertEquals(listOf("photo.jpg" to 2048L), rating.media.map { it.fileName to it.fileSize })
        assertNull(runBlocking { store.get(draft.id) })
        // Sending also deletes the photo file from the phone.
        assertFalse(photo.exists())
        compose.onNodeWithText(card).assertExists()
    }

    @Test
    fun aDraftTheServerRefusesStaysWithTheError() {
        val draft = openDraftsWith(unscored = 1)
        confirm("Odeslat draft", "Odeslat")
        // RankingServer's completeness check refuses the unscored criterion with 400, and the
        // screen shows that message after its own prefix; substring matching is used because the
        // criterion name follows.
        waitForText("Finální odeslání draftu selhalo: Chybí skóre u kritérií", substring = true)

        // A refused send keeps the draft in the store.
        assertNotNull(runBlocking { store.get(draft.id) })
        compose.onNodeWithText(card).assertExists()
    }

    @Test
    fun deletingADraftRemovesItFromTheListAndThePhone() {
        val draft = openDraftsWith()
        confirm("Smazat draft", "Smazat")
        // Waits for the card to disappear rather than to appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(card).fetchSemanticsNodes().isEmpty() }

        assertNull(runBlocking { store.get(draft.id) })
    }

    @Test
    fun withTheServerDownTheLocalDraftsStillShow() {
        // The server goes down only after the draft is saved, so the list opens with the local
        // draft while RankingServer can't be reached.
        openDraftsWith(beforeOpening = { app.server.shutdown() })

        compose.onNodeWithText("Odeslaná hodnocení teď nejdou načíst. Pracuješ jen s lokálními drafty v telefonu.").assertExists()
    }
}
