// Stand-in for the ComposePrefs3 library (com.jamal.composeprefs3), which no registry here serves:
// a small working replacement with only what SettingsScreen calls, compiled into the app.
package com.jamal.composeprefs3.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/** The DataStore that the preferences of the enclosing PrefsScreen read and write. */
val LocalPrefsDataStore = staticCompositionLocalOf<DataStore<Preferences>> {
    error("A preference must stand inside a PrefsScreen")
}

/** Collects the items of a PrefsScreen. */
class PrefsScope {
    internal val items = mutableListOf<@Composable () -> Unit>()

    fun prefsItem(content: @Composable () -> Unit) {
        items += content
    }
}

/** A list of preferences stored in [dataStore]. */
@Composable
fun PrefsScreen(dataStore: DataStore<Preferences>, modifier: Modifier = Modifier, content: PrefsScope.() -> Unit) {
    val items = PrefsScope().apply(content).items
    CompositionLocalProvider(LocalPrefsDataStore provides dataStore) {
        LazyColumn(modifier) {
            items(items.size) { items[it]() }
        }
    }
}
