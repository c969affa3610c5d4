package ru.ixnevik.aiostore.state

import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.model.Script

/**
 * One immutable snapshot of the screen; visibleScripts and visibleProfiles hold the subset of the
 * all lists shown under the current filter and search, so change them together.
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
