/*
 * Shows a settings screen with two preference items backed by the DataStore from
 * Settings.getDataStore. Editing the repository URL saves it, then launches a coroutine that loads
 * the repository index so a bad repository turns into an Error event. The reset item launches
 * settings.reset() in the same composition-bound scope.
 */
package ru.ixnevik.aiostore.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.jamal.composeprefs3.ui.PrefsScreen
import com.jamal.composeprefs3.ui.prefs.EditTextPref
import com.jamal.composeprefs3.ui.prefs.TextPref
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.Settings
import ru.ixnevik.aiostore.provider.scripts.ScriptsRepoProvider
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable fun SettingsScreen() {
    val processor: EventProcessor = koinInject()
    val settings: Settings = koinInject()
    val repo: ScriptsRepoProvider = koinInject()
    // Coroutines from this scope are cancelled when SettingsScreen leaves the composition, so an
    // index check or reset still in progress stops with it.
    val scope = rememberCoroutineScope()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val context = LocalContext.current
        val dataStore = Settings.getDataStore(context)
        PrefsScreen(dataStore = dataStore) {
            prefsItem {
                // The summary shows an empty string until settings.repoUrl first emits, then
                // follows each later value.
                EditTextPref(
                    key = Settings.REPO_URL_STR_KEY,
                    title = stringResource(R.string.repository),
                    summary = settings.repoUrl.collectAsState("").value,
                    dialogTitle = stringResource(R.string.repository_url),
                    onValueSaved = remember(scope, processor, repo) { {
                        // The new value is not passed on: this runs once it is saved, so getIndex
                        // on the provider reads the entered repository.
                        scope.launch {
                            checkRepo(processor, repo)
                        }
                    } }
                )
            }

            prefsItem {
                // The remembered click lambda is rebuilt only when scope or settings change, not
                // on every recomposition.
                TextPref(
                    title = stringResource(R.string.reset_to_defaults),
                    summary = stringResource(R.string.reset_to_defaults_summary),
                    onClick = remember(scope, settings) { {
                        scope.launch {
                            settings.reset()
                        }
                    } },
                    enabled = true
                )
            }
        }
    }
}

// Loads the repository index to validate it; any failure is reported as an error event.
private suspend fun checkRepo(processor: EventProcessor, repo: ScriptsRepoProvider) {
    try {
        // The returned index is discarded; only whether loading throws matters here.
        repo.getIndex()
    } catch (e: Exception) {
        processor.send(Event.Error(e))
    }
}
