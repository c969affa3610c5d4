/*
 * Lists every user action and app signal as one sealed hierarchy, so a `when` over Event can be
 * checked for covering each case. Cases with no payload are singleton objects. The rest carry the
 * dialog, script, profile, filter, page, text, URI or exception involved.
 */
package ru.ixnevik.aiostore.state

import android.net.Uri

import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.model.Script

sealed class Event {

    data object None : Event()

    /**
     * This is a plain class rather than a data class, so two events wrapping the same dialog are
     * equal only if they are the same instance.
     */
    class OpenDialog(val dialog: Dialog) : Event()

    class DialogConfirmed(val dialog: Dialog) : Event()

    class DialogDismissed(val dialog: Dialog) : Event()

    class ToggleSearch(val opened: Boolean) : Event()

    /**
     * The script may be null, so handlers must cover that case.
     */
    class DetailsOpenedForScript(val script: Script?) : Event()

    class DetailsOpenedForProfile(val profile: Profile?) : Event()

    data object NavigateSettings : Event()

    data object NavigateHome : Event()

    data object NavigateBack : Event()

    data object LauncherNotFound : Event()

    class ToggleTheme(val day: Boolean) : Event()

    data object Reload : Event()

    class FilterSelected(val filter: Filter) : Event()

    class SourceSelected(val page: Page) : Event()

    class SourceAndFilterSelected(val page: Page, val filter: Filter) : Event()

    class SearchTyped(val text: String) : Event()

    class EnableClicked(val script: Script, val enabled: Boolean) : Event()

    /**
     * `enable` defaults to false, so the script is installed without being enabled unless the
     * caller passes true.
     */
    class InstallScriptClicked(val script: Script, val enable: Boolean = false) : Event()

    class UninstallScriptClicked(val script: Script) : Event()

    class UpdateScriptClicked(val script: Script) : Event()

    class InstallProfileClicked(val profile: Profile, val enable: Boolean = false) : Event()

    class UninstallProfileClicked(val profile: Profile) : Event()

    class UpdateProfileClicked(val profile: Profile) : Event()

    class ActivateProfileClicked(val profile: Profile) : Event()

    class ToggleInstallScriptDialog(val opened: Boolean) : Event()

    class DocumentSelected(val uri: Uri) : Event()

    class Error(val e: Exception) : Event()

    data object ErrorShowed : Event()
}
