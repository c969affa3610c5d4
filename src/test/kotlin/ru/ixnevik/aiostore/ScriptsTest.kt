package ru.ixnevik.aiostore

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import host.DocumentsProvider
import host.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ixnevik.aiostore.state.Filter
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.ScriptDetails

class ScriptsTest : AppTest() {
    /**
     * This is a getter, so each read sees the provider that Launcher.install most recently set up,
     * not one captured when the test was built.
     */
    private val scripts get() = Launcher.scripts.rows

    @Test
    fun startListsInstalledScripts() {
        loaded()
        // These are the name headers of the four rows that Launcher.install puts; Calendar is the
        // built-in one.
        listOf("Calendar", "Google search", "Notes", "Weather").forEach { text(it).assertIsDisplayed() }
    }

    @Test
    fun bottomBarSwitchesBetweenTheFourPages() {
        loaded()
        openPage("Repository scripts")
        text("Clock")
        openPage("Installed profiles")
        text("AIO Store auto saved")
        openPage("Repository profiles")
        text("Light")
        openPage("Installed scripts")
        text("Notes")
    }

    @Test
    fun repositoryScriptsAreMarkedInstalledOrOutdatedAndTestScriptsHidden() {
        loaded()
        openPage("Repository scripts")
        // Clock has no installed row, so it shows Install. Weather is installed at 1.0, while the
        // repository's copy installs as 1.1, so it shows Update.
        control("Clock", "Install").assertIsDisplayed()
        control("Weather", "Update").assertIsDisplayed()
        control("Google search", "Installed").assertIsDisplayed()
        gone("Test widget")
    }

    @Test
    fun filterShowsOnlyEnabledScripts() {
        loaded()
        text("A").performClick()
        text("Enabled").performClick()
        // Notes and Google search were put with enabled = false, so only Calendar and Weather may
        // remain.
        gone("Notes")
        text("Calendar")
        text("Weather")
        text("E")
    }

    @Test
    fun searchFindsByDescriptionAndClosingRestoresTheList() {
        loaded()
        fab.performClick()
        // The query is upper case while Notes' description reads "Short notes on the desktop", so
        // the search must match regardless of case and must look at descriptions, not only names.
        compose.onNode(hasSetTextAction()).performTextInput("DESKTOP")
        gone("Calendar")
        text("Notes")
        fab.performClick()
        text("Calendar")
        // Closing the search brings back all four installed scripts.
        assertEquals(4, state.visibleScripts.size)
    }

    @Test
    fun installsAndUpdatesRepositoryScripts() {
        loaded()
        openPage("Repository scripts")
        control("Clock", "Install").performClick()
        // The key carries the repository's loopback host as a prefix. ScriptsProvider's install
        // action reparses the version from the downloaded header.
        waitFor { scripts["127.0.0.1:clock.lua"]?.get("version") == "1.2" }
        control("Weather", "Update").performClick()
        waitFor { scripts["127.0.0.1:weather.lua"]?.get("version") == "1.1" }
        // runCatching turns each failed assertExists into false, so waitFor keeps polling until
        // both labels read Installed instead of failing on the first look.
        waitFor { runCatching { control("Clock", "Installed").assertExists(); control("Weather", "Installed").assertExists() }.isSuccess }
    }

    @Test
    fun switchEnablesAnInstalledScript() {
        loaded()
        // filterToOne fails unless the card has exactly one toggleable child, its switch.
        compose.onNode(card("Notes")).onChildren().filterToOne(isToggleable()).performClick()
        // The provider stores the flag as the string that Boolean.toString gives.
        waitFor { scripts["notes.lua"]!!["isEnabled"] == "true" }
        // The provider row and the app's state are waited on separately, since each can change at
        // its own time.
        waitFor { state.allScripts.first { it.name == "Notes" }.isEnabled }
        compose.onNode(card("Notes")).onChildren().filterToOne(isToggleable()).assertIsOn()
    }

    @Test
    fun deletesAScriptOnlyAfterConfirming() {
        loaded()
        trash("Notes").performClick()
        text("Delete this script?")
        text("No").performClick()
        gone("Delete this script?")
        trash("Notes").performClick()
        text("Yes").performClick()
        gone("Notes")
        assertFalse("notes.lua" in scripts)
        // Disabled first, then removed.
        assertEquals(listOf("enable notes.lua", "remove notes.lua"), Launcher.scripts.calls)
    }

    @Test
    fun installsOwnLuaFileAndRefusesOtherFiles() {
        loaded()
        val scenario = compose.activityRule.scenario
        text("Add your own script").performClick()
        // pick needs a pending request for a result and raises an error without one, so wait until
        // the app has started the picker.
        waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        DocumentsProvider.pick(scenario, "notes.txt")
        // The toast is the app's answer to picking the non-Lua file, notes.txt.
        toast("Can't get file name")
        assertFalse(scripts.keys.any { it.endsWith("notes.txt") })

        text("Add your own script").performClick()
        waitFor { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        DocumentsProvider.pick(scenario, "my-clock.lua")
        text("My clock")
        // The user's own file is kept under its bare display name, with no host prefix, and is
        // marked external.
        assertEquals("true", scripts["my-clock.lua"]!!["isExternal"])
    }

    @Test
    fun tapShowsScriptDetailsAndTapAgainClosesThem() {
        loaded()
        openPage("Repository scripts")
        compose.onNode(card("Clock")).performClick()
        text("Changelog")
        text("- Seconds hand", substring = true)
        assertNotNull((state.scriptDetailsOpened as ScriptDetails.Loaded).script.additionalInfo!!.screenshot)
        compose.onNode(card("Clock")).performClick()
        gone("Changelog")

        val connectivity = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, opening Weather's details must be refused with a toast and leave
        // the details at None.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        compose.onNode(card("Weather")).performClick()
        toast("Not Connected")
        assertEquals(ScriptDetails.None, state.scriptDetailsOpened)
    }

    @Test
    fun downloadIconJumpsToTheUpdates() {
        loaded()
        // Weather's installed 1.0 is older than the repository's copy, so updatesAvailable turns
        // true once loading finishes.
        waitFor { state.updatesAvailable }
        // The download icon has no text to find it by, so it is matched by being clickable,
        // unlabelled and under a button.
        compose.onNode(androidx.compose.ui.test.hasClickAction() and unlabelled and androidx.compose.ui.test.hasParent(button))
            .performClick()
        // The jump changes the page and refreshes, so both must settle before the filter is
        // checked.
        waitFor { state.page == Page.RepositoryScripts && !state.refreshing }
        assertEquals(Filter.Updates, state.filter)
        text("Weather")
        gone("Clock")
    }

    @Test
    fun pullToRefreshReloadsTheList() {
        loaded()
        // This row goes straight into the provider, bypassing the app, so only a reload can bring
        // it onto the screen.
        Launcher.scripts.put("pocket.lua", "-- name = \"Pocket clock\"\n", enabled = true, external = true)
        // Swiping down on the scrollable list is the pull-to-refresh gesture.
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        text("Pocket clock")
    }
}
