/*
 * Wires every screen into one navigation host that starts at login, and turns each screen's
 * callbacks into navigate calls and writes on the shared AppState. AppState carries data between
 * screens: the dashboard stores bootstrap, the picker or a draft load sets selectedPlace and
 * editingDraft, and the editor and criterion guide read them back. Because navigate passes no
 * arguments here, that state must be set before each navigate call. One local helper loads a
 * stored draft into that state and opens the editor, and both the picker and the drafts list use
 * it.
 */
package cz.lorlanex.ranking.app.navigation

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import cz.lorlanex.ranking.app.AppState
import cz.lorlanex.ranking.app.SelectedPlace
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.RatingsApi
import cz.lorlanex.ranking.feature.auth.ForgotPasswordScreen
import cz.lorlanex.ranking.feature.auth.LoginScreen
import cz.lorlanex.ranking.feature.auth.RegisterScreen
import cz.lorlanex.ranking.feature.dashboard.DashboardScreen
import cz.lorlanex.ranking.feature.drafts.DraftsScreen
import cz.lorlanex.ranking.feature.methodology.CriterionGuideScreen
import cz.lorlanex.ranking.feature.places.PlacePickerScreen
import cz.lorlanex.ranking.feature.ratings.RatingEditorScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun AppNavGraph(
    navController: NavHostController,
    appState: AppState,
) {
    val context = LocalContext.current
    val api = remember(context) { ApiClient.create(context).create(RatingsApi::class.java) }
    // remember is keyed on context, so the store is built once per context and not on every
    // recomposition; openExistingDraft reads from it.
    val localDraftStore = remember(context) { LocalDraftStore(context) }
    // This scope is tied to AppNavGraph, so a draft load still running when it leaves composition
    // is cancelled.
    val appScope = rememberCoroutineScope()

    // Loads a locally stored draft and opens it in the rating editor.
    fun openExistingDraft(draftId: String) {
        // Main, so navigate and the toast run on the main thread after the store read.
        appScope.launch(Dispatchers.Main) {
            try {
                // A missing draft throws through error(), so the not-found case reaches the same
                // catch and toast as a failed read.
                val draft = localDraftStore.get(draftId) ?: error("Draft se v telefonu nepodařilo najít.")
                appState.editingDraft = draft
                // Null optional place fields of the draft become empty strings.
                appState.selectedPlace = SelectedPlace(
                    unitId = draft.unit_id,
                    unitName = draft.unit_name,
                    partId = draft.part_id,
                    partName = draft.part_name,
                    placeLabel = draft.place_label ?: "",
                    regionName = draft.region_name ?: "",
                    districtName = draft.district_name ?: "",
                    placeNote = draft.place_note ?: "",
                )
                // Navigation happens only after both state fields are set, so the editor sees them
                // on its first composition; if get throws, neither is set and nothing navigates.
                navController.navigate(AppDestination.RatingEditor.route)
            } catch (exc: Exception) {
                // When the exception carries no message, a fixed fallback text is shown.
                Toast.makeText(context, exc.message ?: "Detail draftu se nepodařilo načíst.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Login is the start destination, so every launch begins there.
    NavHost(navController = navController, startDestination = AppDestination.Login.route) {
        composable(AppDestination.Login.route) {
            LoginScreen(
                onLoggedIn = {
                    navController.navigate(AppDestination.Dashboard.route) {
                        // Removing Login inclusively from the back stack makes Back on Dashboard
                        // leave the app instead of returning to login.
                        popUpTo(AppDestination.Login.route) { inclusive = true }
                    }
                },
                onOpenRegister = { navController.navigate(AppDestination.Register.route) },
                onOpenForgotPassword = { navController.navigate(AppDestination.ForgotPassword.route) },
            )
        }
        composable(AppDestination.Register.route) {
            RegisterScreen(
                onRegistered = {
                    navController.navigate(AppDestination.Dashboard.route) {
                        // Register sits on top of Login, so popping up to Login inclusively clears
                        // both, e.g. stack Login, Register becomes just Dashboard.
                        popUpTo(AppDestination.Login.route) { inclusive = true }
                    }
                },
                onBackToLogin = { navController.popBackStack() },
            )
        }
        composable(AppDestination.ForgotPassword.route) {
            ForgotPasswordScreen(
                onBackToLogin = { navController.popBackStack() },
            )
        }
        composable(AppDestination.Dashboard.route) {
            // A new rating clears any draft and place first, so the editor opens blank.
            DashboardScreen(
                onNewRating = {
                    appState.clearEditingDraft()
                    appState.clearSelectedPlace()
                    navController.navigate(AppDestination.PlacePicker.route)
                },
                onDrafts = { navController.navigate(AppDestination.Drafts.route) },
                onMethodology = {
                    appState.clearSelectedCriterion()
                    navController.navigate(AppDestination.CriterionGuide.route)
                },
                lastSavedRatingId = appState.lastSavedRatingId,
                onBootstrapLoaded = { appState.bootstrap = it },
                onRequireLogin = {
                    navController.navigate(AppDestination.Login.route) {
                        // Dashboard is removed when login is required again, so Back on Login
                        // cannot return to it.
                        popUpTo(AppDestination.Dashboard.route) { inclusive = true }
                    }
                },
            )
        }
        composable(AppDestination.PlacePicker.route) {
            // bootstrap is whatever the dashboard last stored through onBootstrapLoaded.
            PlacePickerScreen(
                bootstrap = appState.bootstrap,
                // A draft opened from the picker earlier is dropped, so the new place starts empty.
                onContinue = { place ->
                    appState.clearEditingDraft()
                    appState.selectedPlace = place
                    navController.navigate(AppDestination.RatingEditor.route)
                },
                onOpenExistingDraft = { draftId -> openExistingDraft(draftId) },
            )
        }
        composable(AppDestination.RatingEditor.route) {
            RatingEditorScreen(
                bootstrap = appState.bootstrap,
                place = appState.selectedPlace,
                editingDraft = appState.editingDraft,
                onOpenCriterion = { criterion ->
                    appState.selectedCriterion = criterion
                    navController.navigate(AppDestination.CriterionGuide.route)
                },
                onRatingSaved = { ratingId, submissionStatus ->
                    if (submissionStatus == "submitted") {
                        // Only the "submitted" status records lastSavedRatingId for the dashboard;
                        // any status other than the two checked shows no toast but still clears
                        // state and navigates.
                        appState.lastSavedRatingId = ratingId
                        Toast.makeText(context, "Hodnocení bylo odesláno.", Toast.LENGTH_SHORT).show()
                    } else if (submissionStatus == "draft-local") {
                        Toast.makeText(context, "Draft byl uložen do telefonu.", Toast.LENGTH_SHORT).show()
                    }
                    appState.clearEditingDraft()
                    appState.clearSelectedPlace()
                    navController.navigate(AppDestination.Drafts.route) {
                        // Only the editor is popped, e.g. Dashboard, PlacePicker, RatingEditor
                        // becomes Dashboard, PlacePicker, Drafts, so Back never reopens an editor
                        // whose state was just cleared.
                        popUpTo(AppDestination.RatingEditor.route) { inclusive = true }
                    }
                },
            )
        }
        composable(AppDestination.CriterionGuide.route) {
            // onBackToList only clears the criterion and pops nothing, so the change happens
            // within this destination.
            CriterionGuideScreen(
                bootstrap = appState.bootstrap,
                activeCriterion = appState.selectedCriterion,
                onSelectCriterion = { appState.selectedCriterion = it },
                onBackToList = { appState.clearSelectedCriterion() },
            )
        }
        composable(AppDestination.Drafts.route) {
            // Editing a draft goes through the same helper as the picker, so both paths set state
            // identically.
            DraftsScreen(
                onEditDraft = { draftId -> openExistingDraft(draftId) },
            )
        }
    }
}
