/*
 * Turns user actions on the scripts and profiles screens into new ScreenState values: every method
 * takes the current state and returns a copy, and the caller is left to store it. loadScreen
 * fetches a full list, either installed or from the remote repo, into allScripts or allProfiles,
 * then derives the visible list through the same filter and search helpers that changeFilter and
 * search reuse. Install, remove and toggle calls return the state unchanged on success, so the
 * caller must call loadScreen again to see the effect. Most failures are caught and stored in the
 * error field instead of being thrown.
 */
package ru.ixnevik.aiostore.state

import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import java.net.ConnectException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.ixnevik.aiostore.extensions.formatChangeLog
import ru.ixnevik.aiostore.lib.Net
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.model.ProfileAdditionalInfo
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.model.ScriptAdditionalInfo
import ru.ixnevik.aiostore.provider.profiles.ProfilesRepoHelper
import ru.ixnevik.aiostore.provider.scripts.ScriptsRepoHelper

class EventHandler : KoinComponent {

    /**
     * Used only by the two details methods, which need a connection before showing anything.
     */
    private val net: Net by inject()
    private val scriptsRepoHelper: ScriptsRepoHelper by inject()
    private val profilesRepoHelper: ProfilesRepoHelper by inject()

    /**
     * Any exception from the helpers becomes state.copy(error = e), leaving page and lists as they
     * were, so the previous screen stays visible with the error.
     */
    suspend fun loadScreen(state: ScreenState, page: Page, keepFilter: Boolean = false) =
        try {
            when (page) {
                Page.InstalledScripts -> processScripts(
                    keepFilter,
                    state,
                    scriptsRepoHelper.getScriptsFromApp(),
                    page
                )
                Page.RepositoryScripts -> processScripts(
                    keepFilter,
                    state,
                    scriptsRepoHelper.getScriptsFromRemoteRepo(),
                    page
                )
                Page.InstalledProfiles -> {
                    // Runs before the profile list is read, so a profile dumped here can already
                    // appear in the list that follows.
                    autoDumpProfileIfNeeded()
                    processProfiles(keepFilter, state, profilesRepoHelper.getProfilesFromApp(), page)
                }
                Page.RepositoryProfiles -> {
                    autoDumpProfileIfNeeded()
                    processProfiles(
                        keepFilter,
                        state,
                        profilesRepoHelper.getProfilesFromRemoteRepo(),
                        page
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            state.copy(error = e)
        }

    private fun processScripts(
        keepFilter: Boolean,
        state: ScreenState,
        scripts: List<Script>,
        page: Page
    ): ScreenState {
        // With keepFilter false every reload resets to Filter.All, which drops a filter the user
        // chose on the previous page.
        val filter = if (keepFilter) state.filter else Filter.All
        // An open search wins over the filter: visibleScripts comes from searchString, while the
        // filter is still stored for when search closes.
        return state.copy(
            page = page,
            filter = filter,
            allScripts = scripts,
            visibleScripts = if (state.searchOpened)
                filterScripts(scripts, state.searchString)
            else
                filteredScripts(scripts, filter)
        ).let {
            // updatesAvailable is only recomputed for the repository scripts page; on other pages the
            // previous value is carried over unchanged.
            if (page == Page.RepositoryScripts) {
                it.copy(updatesAvailable = scripts.any { it.isOutdated })
            } else it
        }
    }

    private fun processProfiles(
        keepFilter: Boolean,
        state: ScreenState,
        profiles: List<Profile>,
        page: Page
    ): ScreenState {
        val filter = if (keepFilter) state.filter else Filter.All
        return state.copy(
            page = page,
            filter = filter,
            allProfiles = profiles,
            visibleProfiles = if (state.searchOpened)
                filterProfiles(profiles, state.searchString)
            else
                filteredProfiles(profiles, filter)
        ).let {
            if (page == Page.RepositoryScripts) {
                it.copy(updatesAvailable = profiles.any { it.isOutdated })
            } else it
        }
    }

    private suspend fun autoDumpProfileIfNeeded() {
        val profiles = profilesRepoHelper.getProfilesFromApp()
        // Detection depends only on the exact name, so renaming AUTO_SAVED_NAME makes the next
        // profile page load dump a new one.
        val isAutoSaved = profiles.any { it.name == AUTO_SAVED_NAME }

        if (!isAutoSaved) {
            profilesRepoHelper.dump(
                AUTO_SAVED_NAME,
                AUTO_SAVED_DESC,
            )
        }
    }

    /**
     * Recomputes the visible list from the cached full list without any network or repo call;
     * pages outside the Scripts and Profiles groups return the state untouched.
     */
    fun changeFilter(state: ScreenState, filter: Filter) =
        when (state.page) {
            is Page.Scripts -> state.copy(
                filter = filter,
                visibleScripts = filteredScripts(state.allScripts, filter)
            )
            is Page.Profiles -> state.copy(
                filter = filter,
                visibleProfiles = filteredProfiles(state.allProfiles, filter)
            )
            else -> state
        }

    /**
     * Stores the text so that a later loadScreen with search still open filters the fresh list by
     * the same string.
     */
    fun search(state: ScreenState, text: String) = when (state.page) {
        is Page.Scripts -> state.copy(
            visibleScripts = filterScripts(state.allScripts, text),
            searchString = text
        )
        is Page.Profiles -> state.copy(
            visibleProfiles = filterProfiles(state.allProfiles, text),
            searchString = text
        )
        else -> state
    }

    suspend fun installScript(state: ScreenState, script: Script) = try {
        scriptsRepoHelper.install(script)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun installScript(state: ScreenState, uri: Uri) = try {
        scriptsRepoHelper.install(uri)
        state
    } catch (e: Exception) {
        // Any failure here, whatever its cause, is reported with this one fixed message and the
        // caught exception is not kept or printed.
        state.copy(error = Exception("Can't get file name"))
    }

    suspend fun uninstallScript(state: ScreenState, script: Script) = try {
        scriptsRepoHelper.remove(script)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun enableScript(state: ScreenState, script: Script, enable: Boolean) = try {
        scriptsRepoHelper.toggle(script, enable)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun showScriptDetails(state: ScreenState, script: Script): ScreenState {
        // The connection check comes before the cache check, so details that are already loaded
        // still cannot be opened offline.
        if (!net.isConnected()) {
            return state.copy(
                scriptDetailsOpened = ScriptDetails.None,
                error = ConnectException("Not Connected")
            )
        }
        // Details are cached by mutating the Script itself, so later calls with the same object
        // return at once without fetching again.
        if (script.additionalInfo != null) {
            return state.copy(scriptDetailsOpened = ScriptDetails.Loaded(script))
        }
        // Changelog and screenshot are fetched independently: if either fails, the other is still
        // used, and details open with an empty changelog or a null image rather than an error.
        var changelogString = ""
        try {
            changelogString = scriptsRepoHelper.getChangelog(script.file).formatChangeLog()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var imageBitmap: Bitmap? = null
        try {
            imageBitmap = scriptsRepoHelper.getScreenshot(script.file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        script.additionalInfo = ScriptAdditionalInfo(
            changelogString,
            imageBitmap
        )
        return state.copy(scriptDetailsOpened = ScriptDetails.Loaded(script))
    }

    suspend fun installProfile(state: ScreenState, profile: Profile) = try {
        profilesRepoHelper.install(profile)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun uninstallProfile(state: ScreenState, profile: Profile) = try {
        profilesRepoHelper.remove(profile)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun enableProfile(state: ScreenState, profile: Profile, enable: Boolean) = try {
        profilesRepoHelper.toggle(profile, enable)
        state
    } catch (e: Exception) {
        e.printStackTrace()
        state.copy(error = e)
    }

    suspend fun showProfileDetails(state: ScreenState, profile: Profile): ScreenState {
        if (!net.isConnected()) {
            return state.copy(
                profileDetailsOpened = ProfileDetails.None,
                error = ConnectException("Not Connected")
            )
        }
        if (profile.additionalInfo != null) {
            return state.copy(profileDetailsOpened = ProfileDetails.Loaded(profile))
        }
        var changelogString = ""
        // Same flow as showScriptDetails, except that profiles carry a list of screenshots, which
        // defaults to empty when fetching fails.
        var imageBitmaps: List<Bitmap> = emptyList()
        try {
            changelogString = profilesRepoHelper.getChangelog(profile.file).formatChangeLog()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            imageBitmaps = profilesRepoHelper.getScreenshots(profile.file)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        profile.additionalInfo = ProfileAdditionalInfo(
            changelogString,
            imageBitmaps
        )
        return state.copy(profileDetailsOpened = ProfileDetails.Loaded(profile))
    }

    /**
     * No try/catch here, so exceptions from the helper reach the caller.
     */
    suspend fun checkForUpdates() =
        scriptsRepoHelper.checkForUpdates()

    /**
     * These set the app-wide default night mode, not one for a single screen.
     */
    fun setDayTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    fun setDarkTheme() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

    private fun filteredScripts(scripts: List<Script>, filter: Filter) =
        scripts.sortedBy(Script::prettyName).let {
            when (filter) {
                Filter.All -> it
                Filter.Installed -> it.filter { it.isInstalled }
                Filter.Enabled -> it.filter { it.isEnabled }
                Filter.Search -> it.filter { it.isSearch() }
                Filter.Drawer -> it.filter { it.isDrawer() }
                Filter.Widgets -> it.filter { it.isWidget() }
                Filter.Updates -> it.filter { it.isOutdated }
            }
        }

    private fun filteredProfiles(profiles: List<Profile>, filter: Filter) =
        profiles.sortedBy(Profile::prettyName).let {
            when (filter) {
                // Filter.All, Search, Drawer and Widgets fall to the else branch and return the
                // full sorted list.
                Filter.Installed -> it.filter { it.isInstalled }
                Filter.Enabled -> it.filter { it.isEnabled }
                Filter.Updates -> it.filter { it.isOutdated }
                else -> it // the remaining filters don't apply to profiles
            }
        }

    private fun filterScripts(scripts: List<Script>, text: String) =
        scripts.filter {
            // Matching ignores case on both name and description, so "wea" matches "Weather" or a
            // description containing "WEAther".
            it.prettyName.contains(text, true)
                    || it.description.contains(text, true)
        }
            .sortedByDescending { it.prettyName.startsWith(text) }

    private fun filterProfiles(profiles: List<Profile>, text: String) =
        profiles.filter {
            it.prettyName.contains(text, true)
                    || it.description.contains(text, true)
        }
            .sortedByDescending { it.prettyName.startsWith(text) }

    companion object {
        /**
         * Acts both as the name for the dumped profile and as the key autoDumpProfileIfNeeded
         * looks for among installed profiles.
         */
        const val AUTO_SAVED_NAME = "AIO Store auto saved"
        const val AUTO_SAVED_DESC =
            "This is your current profile, automatically created by AIO Store. " +
                    "It allows you to restore your usual desktop configuration.\n"
    }
}
