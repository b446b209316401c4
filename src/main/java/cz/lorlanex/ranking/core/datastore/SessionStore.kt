/*
 * Keeps a login session (access token, expiry, display name) in a preferences DataStore and
 * exposes it as a Flow of SessionState. Reads map the stored keys into that state, saveSession
 * writes keys and clear wipes them.
 */
package cz.lorlanex.ranking.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one shared store for this file name, so every SessionStore reads and writes
 * the same data.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "ranking_session")

class SessionStore(private val context: Context) {
    // A read IOException becomes empty preferences, so all three fields emit as null; any other
    // error is rethrown.
    val session: Flow<SessionState> = context.sessionDataStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { prefs ->
            SessionState(
                accessToken = prefs[Keys.accessToken],
                expiresAt = prefs[Keys.expiresAt],
                displayName = prefs[Keys.displayName],
            )
        }

    suspend fun saveSession(accessToken: String, expiresAt: Long?, displayName: String?) {
        context.sessionDataStore.edit { prefs ->
            prefs[Keys.accessToken] = accessToken
            // A null expiresAt or a blank displayName leaves any earlier stored value in place.
            // For example, if 1000 was saved before, saving null keeps 1000.
            if (expiresAt != null) prefs[Keys.expiresAt] = expiresAt
            if (!displayName.isNullOrBlank()) prefs[Keys.displayName] = displayName
        }
    }

    suspend fun clear() {
        // Removes every key, so session then emits a state with all fields null.
        context.sessionDataStore.edit { it.clear() }
    }

    private object Keys {
        val accessToken = stringPreferencesKey("access_token")
        val expiresAt = longPreferencesKey("expires_at")
        val displayName = stringPreferencesKey("display_name")
    }
}
