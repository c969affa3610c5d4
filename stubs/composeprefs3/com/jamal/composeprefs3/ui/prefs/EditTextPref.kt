// Stand-in for the ComposePrefs3 library: a preference whose string value under `key` is edited in
// a dialog and stored in the PrefsScreen's DataStore, then handed to onValueSaved.
package com.jamal.composeprefs3.ui.prefs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jamal.composeprefs3.ui.LocalPrefsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun EditTextPref(
    key: String,
    title: String,
    summary: String? = null,
    dialogTitle: String? = null,
    onValueSaved: (String) -> Unit = {},
) {
    val dataStore = LocalPrefsDataStore.current
    val prefKey = remember(key) { stringPreferencesKey(key) }
    val scope = rememberCoroutineScope()
    var editing by remember { mutableStateOf<String?>(null) }

    TextPref(title = title, summary = summary, enabled = true, onClick = {
        scope.launch { editing = dataStore.data.first()[prefKey] ?: "" }
    })

    val text = editing ?: return
    AlertDialog(
        onDismissRequest = { editing = null },
        title = dialogTitle?.let { { Text(it) } },
        text = { TextField(value = text, onValueChange = { editing = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                editing = null
                scope.launch {
                    dataStore.edit { it[prefKey] = text }
                    onValueSaved(text)
                }
            }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(android.R.string.cancel)) } },
    )
}
