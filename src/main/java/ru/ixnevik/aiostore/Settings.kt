/*
 * Exposes one string setting, the repository address, from a Preferences DataStore named settings
 * that is bound to each Context; reads map the stored preferences to that value or a default, and
 * reset writes the default back.
 */
package ru.ixnevik.aiostore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class Settings(
    private val context: Context,
) {
    /**
     * Each get builds a new Flow over the store; a missing key emits the default, so collectors
     * never see null.
     */
    val repoUrl: Flow<String>
        get() =
            context.dataStore.data.map { preferences ->
                preferences[REPO_URL] ?: REPO_URL_DEFAULT_VAL
            }

    suspend fun reset() {
        context.dataStore.edit { settings ->
            settings[REPO_URL] = REPO_URL_DEFAULT_VAL
        }
    }

    companion object {
        const val REPO_URL_STR_KEY = "repo_url"
        const val REPO_URL_DEFAULT_VAL = "https://scripts.example/aio_scripts_repo"

        val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
        val REPO_URL = stringPreferencesKey(REPO_URL_STR_KEY)

        @JvmName("dataStoreOf")
        fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
    }
}
