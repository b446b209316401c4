/*
 * Renders the dashboard and loads the bootstrap payload that the rest of the app receives through
 * onBootstrapLoaded. On entry it reads the stored session once and hands control to onRequireLogin
 * if there is no access token. Otherwise it shows any cached payload at once, then fetches a fresh
 * one from the backend, caches it and reports it again. A failed fetch leaves the cached payload
 * on screen with an offline notice. A separate effect keyed on lastSavedRatingId may start the
 * in-app review flow after a rating is saved. The layout then draws a header, the load status, a
 * payload summary, navigation buttons and an info card.
 */
package cz.lorlanex.ranking.feature.dashboard

import android.content.Intent
import android.os.Build
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.R
import cz.lorlanex.ranking.core.datastore.BootstrapCacheStore
import cz.lorlanex.ranking.core.datastore.SessionStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.core.play.PlayStoreReview
import cz.lorlanex.ranking.core.play.ReviewPromptStore
import cz.lorlanex.ranking.core.play.findActivity
import cz.lorlanex.ranking.data.api.BootstrapApi
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import kotlinx.coroutines.flow.first

/**
 * Navigation and the bootstrap result are passed out through callbacks, so the caller decides
 * where each button leads and where the payload is kept.
 */
@Composable
fun DashboardScreen(
    onNewRating: () -> Unit,
    onDrafts: () -> Unit,
    onMethodology: () -> Unit,
    lastSavedRatingId: Int?,
    onBootstrapLoaded: (BootstrapPayloadDto) -> Unit,
    onRequireLogin: () -> Unit
) {
    val context = LocalContext.current
    // Keying remember on context rebuilds the stores and the API client only when the context
    // changes, not on every recomposition.
    val sessionStore = remember(context) { SessionStore(context) }
    val bootstrapCacheStore = remember(context) { BootstrapCacheStore(context) }
    val api = remember(context) {
        ApiClient.create(context).create(BootstrapApi::class.java)
    }
    val reviewPromptStore = remember(context) { ReviewPromptStore(context) }
    var bootstrap by remember { mutableStateOf<BootstrapPayloadDto?>(null) }
    // Starts true so the first frame already shows the progress indicator, before the effect has
    // run.
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isUsingCachedBootstrap by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // first() takes a single snapshot of the session flow instead of collecting it, so a later
        // login or logout does not restart this effect.
        val session = sessionStore.session.first()
        if (session.accessToken.isNullOrBlank()) {
            onRequireLogin()
            return@LaunchedEffect
        }

        isLoading = true
        errorMessage = null

        // Show the cached payload first, then refresh it from the backend.
        val cachedBootstrap = bootstrapCacheStore.get()
        // When a cache exists, onBootstrapLoaded fires twice on a good network: first with the
        // cached payload, then with the fresh one from the try block.
        if (cachedBootstrap != null) {
            bootstrap = cachedBootstrap
            onBootstrapLoaded(cachedBootstrap)
            isUsingCachedBootstrap = true
        }

        try {
            // Only the nested bootstrap field of the response is kept; the fresh payload replaces
            // the cached one on screen and in the store before it is reported.
            val payload = api.bootstrap().bootstrap
            bootstrap = payload
            bootstrapCacheStore.save(payload)
            onBootstrapLoaded(payload)
            // Clearing the flag hides the note about using the last stored sync once fresh data
            // has arrived.
            isUsingCachedBootstrap = false
        } catch (error: Exception) {
            // With a cache the message is an offline notice, which the text block below colours as
            // primary rather than error. Without a cache the exception message is shown, with a
            // fixed fallback when it is null.
            errorMessage = if (cachedBootstrap != null) {
                "Pracuješ offline z poslední synchronizace dat."
            } else {
                error.message ?: "Bootstrap se nepodařilo načíst."
            }
        } finally {
            // Runs on success and failure alike, so the spinner always stops after a fetch
            // attempt.
            isLoading = false
        }
    }

    // Re-runs whenever lastSavedRatingId changes; a null id means no rating was just completed,
    // and the effect returns at once.
    LaunchedEffect(lastSavedRatingId) {
        val completedRatingId = lastSavedRatingId ?: return@LaunchedEffect
        // The review flow needs an Activity, so a context that does not resolve to one skips the
        // prompt.
        val activity = context.findActivity() ?: return@LaunchedEffect
        // ReviewPromptStore decides for each completed rating id whether a prompt is due.
        if (!reviewPromptStore.shouldPromptAfterCompletedRating(completedRatingId)) {
            return@LaunchedEffect
        }

        // When the in-app review flow finishes, the store listing is opened as a follow-up.
        PlayStoreReview.requestInAppReview(
            activity = activity,
            onFlowFinished = {
                PlayStoreReview.openStoreListing(context)
            }
        )
    }

    // navigationBarsPadding comes before the 24 dp padding, so the system bar inset is added
    // outside the content padding. The column scrolls because the payload summary and the card can
    // exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_launcher_monochrome),
                contentDescription = "Regio Cordi",
                tint = Color(0xFF2B4D3F),
                modifier = Modifier.size(115.dp)
            )
            Image(
                painter = painterResource(id = R.drawable.regio_cordi_wordmark),
                contentDescription = "Regio Cordi wordmark",
                modifier = Modifier
                    .fillMaxWidth(0.82f)
                    .size(width = 297.dp, height = 46.dp)
            )
        }
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 1.dp,
            color = Color(0xFFD2D4D8)
        )
        Text(text = "Dashboard", style = MaterialTheme.typography.titleMedium)

        // During the refresh after a cache hit, the spinner and the cached summary are visible
        // together.
        if (isLoading) {
            CircularProgressIndicator()
            Text("Načítám bootstrap dat z backendu.")
        }

        // Blank messages are dropped. The colour depends on whether any payload is shown: data
        // plus a message means offline mode, and no data means a real error.
        errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                text = message,
                color = if (bootstrap != null) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The summary shows only list sizes and the sync timestamp, not the contents of the lists.
        bootstrap?.let { payload ->
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Přihlášený uživatel: ${payload.user.display_name}")
                Text("Jednotky: ${payload.units.size}")
                Text("Části: ${payload.parts.size}")
                Text("Kritéria: ${payload.criteria.size}")
                Text("Ročníky: ${payload.periods.size}")
                // Shown only while the cached payload has not yet been replaced by a fresh one.
                if (isUsingCachedBootstrap) {
                    Text(
                        text = "Pracuješ s poslední uloženou synchronizací.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.padding(top = 4.dp))
                Text("Poslední synchronizace: ${payload.synced_at}", style = MaterialTheme.typography.bodySmall)
            }
        }

        // These buttons only call the caller's callbacks; this screen holds no navigation logic
        // itself.
        Button(onClick = onNewRating, modifier = Modifier.fillMaxWidth()) {
            Text("Nové hodnocení")
        }
        Button(onClick = onDrafts, modifier = Modifier.fillMaxWidth()) {
            Text("Rozpracované hodnocení")
        }
        Button(onClick = onMethodology, modifier = Modifier.fillMaxWidth()) {
            Text("Jak hodnotit")
        }

        Spacer(modifier = Modifier.height(12.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFFFF0C2)
            )
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = "Tato aplikace slouží pouze ke sběru dat. Samotné výsledné hodnocení a veřejný ranking najdeš na webové stránce Regio Cordi.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // ACTION_VIEW hands the URL to whichever app on the device handles web links.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://portal.example/ranking/")
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Zobrazit web")
                }
                // Uses the same store-listing helper as the follow-up to the review flow above.
                Button(
                    onClick = {
                        PlayStoreReview.openStoreListing(context)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Ohodnocení")
                }

                HorizontalDivider(
                    modifier = Modifier.fillMaxWidth(),
                    thickness = 1.dp,
                    color = Color(0xFFD7C98C)
                )
                Text(
                    text = "Aplikace: Regio Cordi Ranking",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Autor: Jan Novák / Regio Cordi",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "Verze: 0.1.6 (build 7)",
                    style = MaterialTheme.typography.bodySmall
                )
                // trim removes the stray space that appears when MANUFACTURER or MODEL is empty.
                Text(
                    text = "Zařízení: ${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    }
}
