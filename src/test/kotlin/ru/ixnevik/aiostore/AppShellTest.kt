/*
 * Drives the app shell as a user would, through the AppTest helpers. It covers the theme switch,
 * the repository setting, back navigation, a failed load and an activity recreation.
 */
package ru.ixnevik.aiostore

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import host.Launcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.ScriptDetails

class AppShellTest : AppTest() {
    /**
     * Reads the saved repository URL straight from the first emission of the settings DataStore.
     */
    private fun repoUrl() = runBlocking { Settings.getDataStore(host.context).data.first()[Settings.REPO_URL] }

    @Test
    fun themeIconSwitchesToNightAndBack() {
        loaded()
        try {
            barIcon(0).performClick()
            // Night mode shows in the activity configuration only once AppCompat has applied it,
            // so the test waits for it rather than asserting at once.
            waitFor { compose.activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES }
            loaded()
            barIcon(0).performClick()
            waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO }
        } finally {
            // The default night mode is process-wide, so it is set back to follow the system even
            // when a wait times out.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    // A text field in a dialog never gets idle under Robolectric on a screen size set by qualifiers
    // (robolectric/robolectric#8460): this one runs on the default screen.
    @Test
    @Config(qualifiers = "en-rUS")
    fun settingsChangeTheRepositoryReportABadOneAndReset() {
        loaded()
        barIcon(1).performClick()
        text(host.repository.url)
        text("Repository").performClick()
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // Appending /nothing gives a URL that the repository answers with 404. The toast reports
        // the 404 while the new value stays saved.
        compose.onNode(hasSetTextAction()).performTextReplacement(host.repository.url + "/nothing")
        text("OK").performClick()
        toast("Return code is: 404")
        assertEquals(host.repository.url + "/nothing", repoUrl())
        text("Reset to defaults").performClick()
        waitFor { repoUrl() == Settings.REPO_URL_DEFAULT_VAL }
        back()
        text("Calendar")
    }

    @Test
    fun backClosesSearchThenDetailsThenSettingsThenLeaves() {
        loaded()
        compose.onNode(card("Notes")).performClick()
        waitFor { state.scriptDetailsOpened is ScriptDetails.Loaded }
        fab.performClick()
        waitFor { state.searchOpened }
        // Back closes the search first and keeps the details open. The next backs close the
        // details, then the settings screen, and the last one moves the task to the back.
        back()
        waitFor { !state.searchOpened }
        assertTrue(state.scriptDetailsOpened is ScriptDetails.Loaded)
        back()
        waitFor { state.scriptDetailsOpened == ScriptDetails.None }
        barIcon(1).performClick()
        text("Reset to defaults")
        back()
        text("Calendar")
        back()
        assertTrue(shadowOf(compose.activity).isTaskMovedToBack)
    }

    @Test
    fun failedLoadIsShownOnceThenCleared() {
        loaded()
        // Stopping the repository makes the switch to repository scripts fail. The error is
        // toasted once and then cleared, and the page stays on installed scripts.
        host.repository.stop()
        text("Installed scripts").performClick()
        text("Repository scripts").performClick()
        waitFor { org.robolectric.shadows.ShadowToast.shownToastCount() == 1 && state.error == null }
        assertEquals(Page.InstalledScripts, state.page)
        text("Calendar")
    }

    @Test
    fun screenStateSurvivesARestart() {
        loaded()
        openPage("Repository profiles")
        compose.activityRule.scenario.recreate()
        waitFor { state.page == Page.RepositoryProfiles && !state.refreshing }
        text("Light")
        // After recreation the profiles come back from the saved screen state, so the launcher's
        // dump is called only once.
        assertTrue(Launcher.profiles.calls.count { it.startsWith("dump") } == 1)
    }
}
