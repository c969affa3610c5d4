/*
 * Holds the whole screen as one immutable snapshot; the top-level savedState var keeps the current
 * snapshot, starting from fixed defaults.
 */
package ru.ixnevik.aiostore.state

import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.model.Script

/**
 * Scripts and profiles each have a full list and a visible list; a change is made by building a
 * new snapshot, for example with copy().
 */
data class ScreenState(
    val launcherInstalled: Boolean,
    val screen: String,
    val page: Page,
    val filter: Filter,
    val allScripts: List<Script>,
    val visibleScripts: List<Script>,
    val allProfiles: List<Profile>,
    val visibleProfiles: List<Profile>,
    val searchOpened: Boolean,
    val searchString: String,
    val installOwnScriptClicked: Boolean,
    val scriptDetailsOpened: ScriptDetails,
    val profileDetailsOpened: ProfileDetails,
    val refreshing: Boolean,
    val updatesAvailable: Boolean,
    val dialog: Dialog?,
    val error: Exception?
)

/**
 * Starts on the installed scripts page with empty lists, nothing open, and no dialog or error;
 * being a top-level var, it can be swapped for a new snapshot.
 */
var savedState = ScreenState(
    launcherInstalled = true,
    screen = "home",
    page = Page.InstalledScripts,
    filter = Filter.All,
    allScripts = emptyList(),
    visibleScripts = emptyList(),
    allProfiles = emptyList(),
    visibleProfiles = emptyList(),
    searchOpened = false,
    searchString = "",
    installOwnScriptClicked = false,
    scriptDetailsOpened = ScriptDetails.None,
    profileDetailsOpened = ProfileDetails.None,
    refreshing = false,
    updatesAvailable = false,
    dialog = null,
    error = null
)
