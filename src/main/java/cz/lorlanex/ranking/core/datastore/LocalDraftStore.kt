/*
 * Stores local drafts as one JSON array string in a Preferences DataStore and exposes them as a
 * flow. Reads decode the whole list on every emission. Each of `save` and `delete` decodes the
 * list inside its own `edit` transaction, changes it and writes the whole list back. Missing or
 * unreadable JSON counts as an empty list.
 */
package cz.lorlanex.ranking.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal val Context.localDraftDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ranking_local_drafts",
)

class LocalDraftStore(
    private val context: Context,
    private val gson: Gson = Gson(),
) {
    private object Keys {
        val draftsJson = stringPreferencesKey("drafts_json")
    }

    val drafts: Flow<List<LocalDraftDto>> = context.localDraftDataStore.data
        .catch { error ->
            // Read failures fall back to an empty store; anything else is rethrown.
            if (error is IOException) {
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences ->
            decodeDrafts(preferences[Keys.draftsJson])
        }

    // Returns only the current snapshot, not later changes.
    suspend fun list(): List<LocalDraftDto> = drafts.first()

    suspend fun get(draftId: String): LocalDraftDto? =
        list().firstOrNull { it.id == draftId }

    suspend fun save(draft: LocalDraftDto) {
        context.localDraftDataStore.edit { preferences ->
            val list = decodeDrafts(preferences[Keys.draftsJson]).toMutableList()
            // Drafts are matched by id. Saving an existing id replaces that draft and keeps its
            // position. A new id goes to the front, e.g. saving C into [A, B] gives [C, A, B].
            val existingIndex = list.indexOfFirst { it.id == draft.id }
            if (existingIndex >= 0) {
                list[existingIndex] = draft
            } else {
                list.add(0, draft)
            }
            preferences[Keys.draftsJson] = gson.toJson(list)
        }
    }

    suspend fun delete(draftId: String) {
        context.localDraftDataStore.edit { preferences ->
            val updated = decodeDrafts(preferences[Keys.draftsJson]).filterNot { it.id == draftId }
            preferences[Keys.draftsJson] = gson.toJson(updated)
        }
    }

    private fun decodeDrafts(rawJson: String?): List<LocalDraftDto> {
        // A null, empty or whitespace-only value means no drafts have been stored yet.
        if (rawJson.isNullOrBlank()) return emptyList()
        return try {
            val type = object : TypeToken<List<LocalDraftDto>>() {}.type
            // `orEmpty` covers Gson returning null, as it does for the JSON text null.
            gson.fromJson<List<LocalDraftDto>>(rawJson, type).orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
    }
}
