/*
 * Turns UI events into successive ScreenState values. Callers post Event objects with send, and
 * one coroutine started by startProcessing takes them in order from an unbounded channel and
 * dispatches each through a when to a process method. Each process method reads the current state
 * and either copies it with changed fields or passes it to the injected EventHandler, then writes
 * the result back to _state, which the UI observes through the read-only state flow. Because
 * suspend calls are awaited inside collect, the next event is not taken until the previous one,
 * including any page reload, has finished. Navigation events move the NavController and record its
 * current route in screen.
 */
package ru.ixnevik.aiostore.state

import android.util.Log
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the NavController that the navigation events drive, and resolves handler through Koin as a
 * KoinComponent.
 */
class EventProcessor(
    private val navController: NavController
) : KoinComponent {

    /**
     * Koin's inject is lazy, so the EventHandler is looked up on its first use inside an event,
     * not when the processor is built.
     */
    private val handler: EventHandler by inject()

    /**
     * Uses the main dispatcher, so every process method runs on the main thread, including the
     * NavController calls. cancelChildren in stopProcessing cancels only the launched collector
     * and leaves the scope usable for the next launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Every write happens inside the single collector coroutine on the main thread, so the
     * read-copy-write sequences below do not interleave with each other.
     */
    private val _state: MutableStateFlow<ScreenState> = MutableStateFlow(savedState)
    /**
     * Same instance as _state, exposed read-only, so observers see each assignment made by the
     * process methods.
     */
    val state: StateFlow<ScreenState> = _state

    /**
     * Events queue here until the collector takes them, one after another and each once, so two
     * equal events in a row (a second Reload) are both handled.
     */
    private val event = Channel<Event>(Channel.UNLIMITED)

    /**
     * trySend does not suspend, and the channel is unlimited and is not closed in this class, so
     * send can be called from any UI callback without waiting.
     */
    fun send(event: Event) {
        this.event.trySend(event)
    }

    /**
     * Calling stopProcessing first means repeated starts leave exactly one collector, rather than
     * several coroutines splitting the events between them.
     */
    fun startProcessing() {
        stopProcessing()

        scope.launch {
            // Events sent while processing is stopped wait in the channel for the next start.
            event.receiveAsFlow().collect { e ->
                when (e) {
                    is Event.LauncherNotFound -> processLauncherNotFoundEvent()
                    is Event.Reload -> processReloadEvent()
                    is Event.SourceSelected ->  processSourceSelectedEvent(e)
                    is Event.FilterSelected -> processFilterSelectedEvent(e)
                    is Event.SourceAndFilterSelected -> processSourceAndFilterEvent(e)
                    is Event.InstallScriptClicked -> processInstallScriptClicked(e)
                    is Event.UninstallScriptClicked -> processUninstallScriptClickedEvent(e)
                    is Event.DetailsOpenedForScript -> processScriptDetailsOpenedEvent(e)
                    is Event.UpdateScriptClicked -> processUpdateScriptClickedEvent(e)
                    is Event.InstallProfileClicked -> processInstallProfileClickedEvent(e)
                    is Event.UninstallProfileClicked -> processUninstallProfileClickedEvent(e)
                    is Event.DetailsOpenedForProfile -> processProfileDetailsOpenedEvent(e)
                    is Event.ActivateProfileClicked -> processActivateProfileClickedEvent(e)
                    is Event.UpdateProfileClicked -> processUpdateProfileClickedEvent(e)
                    is Event.EnableClicked -> processEnableScriptClickedEvent(e)
                    is Event.ToggleTheme -> processToggleThemeEvent(e)
                    is Event.ToggleSearch -> processToggleSearchEvent(e)
                    is Event.SearchTyped -> processSearchTypedEvent(e)
                    is Event.ToggleInstallScriptDialog -> processInstallOwnScript(e)
                    is Event.DocumentSelected -> processDocumentSelected(e)
                    is Event.NavigateHome -> processNavigateHomeEvent()
                    is Event.NavigateSettings -> processNavigateSettingsEvent()
                    is Event.NavigateBack -> processNavigateBackEvent()
                    is Event.OpenDialog -> processOpenDialog(e)
                    is Event.DialogConfirmed -> processDialogConfirmedEvent(e)
                    is Event.DialogDismissed -> processDialogDismissedEvent(e)
                    is Event.Error -> processErrorEvent(e)
                    is Event.ErrorShowed -> processErrorShowedEvent()
                    Event.None -> {}
                }
            }
        }
    }

    /**
     * Cancels the collector, and a suspended handler call is cancelled at its next suspension
     * point; events sent afterwards stay queued.
     */
    fun stopProcessing() {
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Example: starting from refreshing false, observers see refreshing true, then the reloaded
     * page, possibly a new updatesAvailable, and finally refreshing false.
     */
    private suspend fun processReloadEvent() {
        Log.d("EventProcessor", "Event.Reload")
        // Reload is sent once the launcher is found, so a launcher installed since is shown.
        _state.value = _state.value.copy(
            launcherInstalled = true,
            refreshing = true
        )

        requestPageReload()
        // Runs after the reload, so its page check sees the page that loadScreen produced.
        checkForUpdates()

        // If requestPageReload throws, this line is not reached and refreshing stays true.
        _state.value = _state.value.copy(
            refreshing = false
        )
    }

    /**
     * Only flips launcherInstalled; a later Reload sets it back to true.
     */
    private fun processLauncherNotFoundEvent() {
        Log.d("EventProcessor", "Event.LauncherNotFound")
        _state.value = _state.value.copy(
            launcherInstalled = false
        )
    }

    /**
     * Wraps the page load in the refreshing flag, and loadScreen receives a state that already has
     * refreshing set to true.
     */
    private suspend fun processSourceSelectedEvent(e: Event.SourceSelected) {
        Log.d("EventProcessor", "Event.SourceSelected: " + e.page)
        _state.value = _state.value.copy(
            refreshing = true
        )

        // The handler returns a whole new ScreenState that replaces the current one, and
        // refreshing is then cleared on that returned state.
        _state.value = handler.loadScreen(
            state = state.value,
            page = e.page
        )

        _state.value = _state.value.copy(
            refreshing = false
        )
    }

    /**
     * changeFilter is not a suspend call, so the filter changes without any refreshing indicator.
     */
    private fun processFilterSelectedEvent(e: Event.FilterSelected) {
        Log.d("EventProcessor", "Event.FilterSelected: " + e.filter)
        _state.value = handler.changeFilter(
            state = state.value,
            filter = e.filter
        )
    }

    /**
     * The filter is set first, then loadScreen is called with keepFilter = true, the same flag
     * requestPageReload passes to keep the current filter, so the page loads with the filter just
     * chosen.
     */
    private suspend fun processSourceAndFilterEvent(e: Event.SourceAndFilterSelected) {
        Log.d("EventProcessor", "Event.SourceAndFilterSelected: " + e.page + ": " + e.filter)
        _state.value = _state.value.copy(
            refreshing = true
        )

        _state.value = handler.changeFilter(
            state = state.value,
            filter = e.filter
        )
        _state.value = handler.loadScreen(
            state = state.value,
            page = e.page,
            keepFilter = true
        )

        _state.value = _state.value.copy(
            refreshing = false
        )
    }

    /**
     * When enable is set, the script is enabled right after install, working on the state that
     * install returned. The page is then reloaded so both changes show.
     */
    private suspend fun processInstallScriptClicked(e: Event.InstallScriptClicked) {
        Log.d("EventProcessor", "Event.InstallScriptClicked: " + e.script)
        _state.value = handler.installScript(
            state = state.value,
            script = e.script
        )
        if (e.enable)
            _state.value = handler.enableScript(
                state = state.value,
                script = e.script,
                enable = true
            )

        requestPageReload()
    }

    /**
     * An update reuses installScript on the same script, with no enable step afterwards.
     */
    private suspend fun processUpdateScriptClickedEvent(e: Event.UpdateScriptClicked) {
        Log.d("EventProcessor", "Event.UpdateScriptClicked: " + e.script)
        _state.value = handler.installScript(
            state = state.value,
            script = e.script
        )

        requestPageReload()
    }

    private suspend fun processUninstallScriptClickedEvent(e: Event.UninstallScriptClicked) {
        Log.d("EventProcessor", "Event.UninstallScriptClicked: " + e.script)
        _state.value = handler.uninstallScript(
            state = state.value,
            script = e.script
        )

        requestPageReload()
    }

    /**
     * The state returned by enableScript is not assigned; what the UI shows next comes from the
     * page reload that follows.
     */
    private suspend fun processEnableScriptClickedEvent(e: Event.EnableClicked) {
        Log.d("EventProcessor", "Event.EnableScriptClicked: " + e.script)
        handler.enableScript(
            state = state.value,
            script = e.script,
            enable = e.enabled
        )

        requestPageReload()
    }

    /**
     * Mirrors the script install: install, optionally enable on the returned state, then reload
     * the current page.
     */
    private suspend fun processInstallProfileClickedEvent(e: Event.InstallProfileClicked) {
        Log.d("EventProcessor", "Event.InstallProfileClicked: " + e.profile)
        _state.value = handler.installProfile(
            state = state.value,
            profile = e.profile
        )
        if (e.enable)
            _state.value = handler.enableProfile(
                state = state.value,
                profile = e.profile,
                enable = true
            )

        requestPageReload()
    }

    private suspend fun processUninstallProfileClickedEvent(e: Event.UninstallProfileClicked) {
        Log.d("EventProcessor", "Event.UninstallProfileClicked: " + e.profile)
        _state.value = handler.uninstallProfile(
            state = state.value,
            profile = e.profile
        )

        requestPageReload()
    }

    /**
     * An update reuses installProfile, with no enable step.
     */
    private suspend fun processUpdateProfileClickedEvent(e: Event.UpdateProfileClicked) {
        Log.d("EventProcessor", "Event.UpdateProfileClicked: " + e.profile)
        _state.value = handler.installProfile(
            state = state.value,
            profile = e.profile
        )

        requestPageReload()
    }

    /**
     * Works as a toggle. A null profile closes the details, and opening the profile already shown
     * as Loaded closes it. Any other case loads the details. Example: Loaded(A) with event A gives
     * None; Loaded(A) with event B, or Loading(A) with event A, gives Loading(B) or Loading(A) and
     * then the handler's result.
     */
    private suspend fun processProfileDetailsOpenedEvent(e: Event.DetailsOpenedForProfile) {
        Log.d("EventProcessor", "Event.ProfileDetailsOpenedForScript: " + e.profile)
        if (e.profile == null) {
            _state.value = _state.value.copy(
                profileDetailsOpened = ProfileDetails.None
            )
            return
        }

        val detailsOpened = _state.value.profileDetailsOpened
        if (detailsOpened !is ProfileDetails.Loaded || detailsOpened.profile != e.profile) {
            // Loading is published before the suspend call, so the UI can show progress for this
            // profile while its details load.
            _state.value = _state.value.copy(
                profileDetailsOpened = ProfileDetails.Loading(e.profile)
            )
            _state.value = handler.showProfileDetails(
                state = state.value,
                profile = e.profile
            )
        } else
            _state.value = _state.value.copy(
                profileDetailsOpened = ProfileDetails.None
            )
    }

    /**
     * Activation is enableProfile with enable = true, followed by a page reload.
     */
    private suspend fun processActivateProfileClickedEvent(e: Event.ActivateProfileClicked) {
        Log.d("EventProcessor", "Event.ActivateProfileClicked: " + e.profile)
        _state.value = handler.enableProfile(
            state = state.value,
            profile = e.profile,
            enable = true
        )

        requestPageReload()
    }

    /**
     * Theme changes go straight to the handler, and no ScreenState field is changed here.
     */
    private fun processToggleThemeEvent(e: Event.ToggleTheme) {
        Log.d("EventProcessor", "Event.ToggleTheme: " + e.day)
        if (e.day)
            handler.setDayTheme()
        else
            handler.setDarkTheme()
    }

    /**
     * Both opening and closing clear searchString. On close, changeFilter is re-run with the
     * unchanged current filter so the list goes back to what the filter alone selects.
     */
    private fun processToggleSearchEvent(e: Event.ToggleSearch) {
        Log.d("EventProcessor", "Event.ToggleSearch: " + e.opened)
        _state.value = _state.value.copy(
            searchOpened = e.opened,
            searchString = ""
        )
        if (!e.opened)
            // Reset scripts search results
            _state.value = handler.changeFilter(
                state = state.value,
                filter = state.value.filter
            )
    }

    /**
     * Only records whether the install dialog is open; installing happens in DocumentSelected.
     */
    private fun processInstallOwnScript(e: Event.ToggleInstallScriptDialog) {
        Log.d("EventProcessor", "Event.InstallOwnScriptClicked")
        _state.value = _state.value.copy(installOwnScriptClicked = e.opened)
    }

    /**
     * Installs from the picked document's uri instead of a known script, then reloads the current
     * page.
     */
    private suspend fun processDocumentSelected(e: Event.DocumentSelected) {
        Log.d("EventProcessor", "Event.DocumentSelected: " + e.uri)
        _state.value = handler.installScript(
            state = state.value,
            uri = e.uri
        )

        requestPageReload()
    }

    /**
     * Same toggle rules as processProfileDetailsOpenedEvent, applied to scriptDetailsOpened.
     */
    private suspend fun processScriptDetailsOpenedEvent(e: Event.DetailsOpenedForScript) {
        Log.d("EventProcessor", "Event.DetailsOpenedForScript: " + e.script)
        if (e.script == null) {
            _state.value = _state.value.copy(
                scriptDetailsOpened = ScriptDetails.None
            )
            return
        }

        val detailsOpened = _state.value.scriptDetailsOpened
        if (detailsOpened !is ScriptDetails.Loaded || detailsOpened.script != e.script) {
            _state.value = _state.value.copy(
                scriptDetailsOpened = ScriptDetails.Loading(e.script)
            )
            _state.value = handler.showScriptDetails(
                state = state.value,
                script = e.script
            )
        } else
            _state.value = _state.value.copy(
                scriptDetailsOpened = ScriptDetails.None
            )
    }

    /**
     * Each typed text goes through handler.search synchronously; the search string is reset only
     * by ToggleSearch.
     */
    private fun processSearchTypedEvent(e: Event.SearchTyped) {
        Log.d("EventProcessor", "Event.SearchTyped: " + e.text)
        _state.value = handler.search(
            state = state.value,
            text = e.text
        )
    }

    /**
     * screen is read back from the NavController after navigating instead of being set to the
     * literal route, and falls back to an empty route when there is no current entry.
     */
    private fun processNavigateHomeEvent() {
        Log.d("EventProcessor", "Event.NavigateHome")
        navController.navigate("home")
        _state.value = _state.value.copy(
            screen = navController.currentBackStackEntry?.destination?.route ?: ""
        )
    }

    private fun processNavigateSettingsEvent() {
        Log.d("EventProcessor", "Event.NavigateSettings")
        navController.navigate("settings")
        _state.value = _state.value.copy(
            screen = navController.currentBackStackEntry?.destination?.route ?: ""
        )
    }

    /**
     * screen reflects whichever entry is current after popping, or the empty fallback when none
     * remains.
     */
    private fun processNavigateBackEvent() {
        Log.d("EventProcessor", "Event.NavigateBack")
        navController.popBackStack()
        _state.value = _state.value.copy(
            screen = navController.currentBackStackEntry?.destination?.route ?: ""
        )
    }

    /**
     * Only one dialog is held at a time, so opening another replaces it.
     */
    private fun processOpenDialog(e: Event.OpenDialog) {
        Log.d("EventProcessor", "Event.OpenDialog")
        _state.value = _state.value.copy(
            dialog = e.dialog
        )
    }

    /**
     * The dialog's own confirm action runs first, and the dialog is then cleared from state.
     */
    private fun processDialogConfirmedEvent(e: Event.DialogConfirmed) {
        Log.d("EventProcessor", "Event.DialogConfirmed")
        e.dialog.confirmAction()
        _state.value = _state.value.copy(
            dialog = null
        )
    }

    /**
     * Runs the dialog's dismiss action, then clears it, just as confirm does.
     */
    private fun processDialogDismissedEvent(e: Event.DialogDismissed) {
        Log.d("EventProcessor", "Event.DialogDismissed")
        e.dialog.dismissAction()
        _state.value = _state.value.copy(
            dialog = null
        )
    }

    /**
     * Stores the error for the UI. A second Error that arrives before ErrorShowed replaces the
     * first.
     */
    private fun processErrorEvent(e: Event.Error) {
        Log.d("EventProcessor", "Event.Error")
        _state.value = _state.value.copy(
            error = e.e
        )
    }

    /**
     * Sent once the UI has shown the error, so the same error is not shown again.
     */
    private fun processErrorShowedEvent() {
        Log.d("EventProcessor", "Event.ErrorShowed")
        _state.value = _state.value.copy(
            error = null
        )
    }

    /**
     * Called at the end of Reload and of each install, uninstall, update, activate and enable
     * handler, using whatever page the state holds at that moment.
     */
    private suspend fun requestPageReload() {
        // Reloads whatever page is current after an install, uninstall or enable change, keeping
        // the current filter.
        _state.value = handler.loadScreen(
            state = state.value,
            page = state.value.page,
            keepFilter = true
        )
    }

    /**
     * On any other page the handler's answer replaces updatesAvailable. Exceptions are caught
     * here, so Reload still reaches the step that clears refreshing.
     */
    private suspend fun checkForUpdates() {
        // While the repository scripts page is shown, the update check is skipped and
        // updatesAvailable keeps its previous value.
        if (_state.value.page is Page.RepositoryScripts)
            return

        try {
            val isAnyUpdateAvailable = handler.checkForUpdates()

            _state.value = _state.value.copy(
                updatesAvailable = isAnyUpdateAvailable
            )
        } catch (_: Exception) {
            // Simply ignore error while checkin for updates
        }
    }
}
