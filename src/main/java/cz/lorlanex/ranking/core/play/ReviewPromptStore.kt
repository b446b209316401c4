/*
 * Keeps a persisted set of rating ids, stored as strings, in its own Preferences DataStore. One
 * edit both checks and records an id, so only the first call for a given id returns true.
 */
package cz.lorlanex.ranking.core.play

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, so every ReviewPromptStore reads and writes the same DataStore for
 * this file name.
 */
internal val Context.reviewPromptDataStore: DataStore<Preferences> by preferencesDataStore(name = "ranking_review_prompt")

/**
 * Remembers the completed ratings that have already been answered, so each one prompts at most once.
 */
class ReviewPromptStore(private val context: Context) {
    suspend fun shouldPromptAfterCompletedRating(ratingId: Int): Boolean {
        var isNewRating = false
        // Edits run one at a time and atomically, so two calls for the same id can't both see it
        // as new.
        context.reviewPromptDataStore.edit { prefs ->
            val answered = prefs[Keys.answeredRatingIds].orEmpty()
            // The key holds strings, so rating 42 is looked up and stored as "42".
            isNewRating = ratingId.toString() !in answered
            if (isNewRating) prefs[Keys.answeredRatingIds] = answered + ratingId.toString()
        }
        return isNewRating
    }

    private object Keys {
        val answeredRatingIds = stringSetPreferencesKey("answered_rating_ids")
    }
}
