/*
 * Stores one bootstrap payload as JSON in a Preferences DataStore and exposes it as a flow. Reads
 * go through that flow: I/O errors turn into empty preferences, and a missing or unparsable value
 * becomes null. get takes a single reading, save overwrites the one key, and clear empties the
 * whole store.
 */
package cz.lorlanex.ranking.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * A top-level delegate gives this file name a single DataStore instance, because DataStore fails
 * when two instances open the same file.
 */
internal val Context.bootstrapCacheDataStore by preferencesDataStore(name = "ranking_bootstrap_cache")

class BootstrapCacheStore(
    private val context: Context,
) {
    private val gson = Gson()

    val bootstrap: Flow<BootstrapPayloadDto?> = context.bootstrapCacheDataStore.data
        .catch { throwable ->
            // An unreadable store is treated as empty; anything else propagates.
            if (throwable is IOException) {
                emit(emptyPreferences())
            } else {
                throw throwable
            }
        }
        .map { prefs ->
            prefs[Keys.payload]?.let {
                // Malformed JSON yields null rather than ending the flow.
                runCatching { gson.fromJson(it, BootstrapPayloadDto::class.java) }.getOrNull()
            }
        }

    // Returns the current value once and does not wait for later saves.
    suspend fun get(): BootstrapPayloadDto? = bootstrap.firstOrNull()

    suspend fun save(payload: BootstrapPayloadDto) {
        context.bootstrapCacheDataStore.edit { prefs ->
            prefs[Keys.payload] = gson.toJson(payload)
        }
    }

    suspend fun clear() {
        // Removes every key in this store file, not only the payload key.
        context.bootstrapCacheDataStore.edit { prefs ->
            prefs.clear()
        }
    }

    private object Keys {
        val payload = stringPreferencesKey("bootstrap_payload")
    }
}
