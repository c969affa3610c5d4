/*
 * Builds the root Compose UI. It reloads the Koin event-processor module, resolves one
 * EventProcessor bound to the nav controller, and hosts the home and settings destinations. Three
 * helpers then attach to that processor. A lifecycle observer starts processing on resume, sends a
 * launcher check or reload, closes search and the install dialog on pause, stops processing on
 * stop and saves state on destroy. A back handler chooses its step from the current state, and a
 * dialog and error layer shows a toast and acknowledges it.
 */
package ru.ixnevik.aiostore

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.koin.compose.koinInject
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.parameter.parametersOf
import ru.ixnevik.aiostore.base.eventProcessorModule
import ru.ixnevik.aiostore.components.ScreenDialog
import ru.ixnevik.aiostore.composables.OnLifecycleEvent
import ru.ixnevik.aiostore.functions.isLauncherInstalled
import ru.ixnevik.aiostore.screens.HomeScreen
import ru.ixnevik.aiostore.screens.SettingsScreen
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.ScreenState
import ru.ixnevik.aiostore.state.ScriptDetails
import ru.ixnevik.aiostore.state.savedState
import ru.ixnevik.aiostore.theme.AioTheme

@Composable
fun AioStoreApp() {
    // This body has no remember, so it runs on every recomposition. Unloading before loading
    // replaces any earlier registration of the module each time.
    unloadKoinModules(eventProcessorModule)
    loadKoinModules(eventProcessorModule)

    AioTheme {
        NavGraph(rememberNavController())
    }
}

@Composable
fun NavGraph(navController: NavHostController) {
    // Resolved once here with the controller; the screens then get the same single without it.
    val processor = koinInject<EventProcessor>(parameters = { parametersOf(navController) })
    // This is remembered so that NavHost gets the same builder lambda on every recomposition
    // instead of a new one.
    val content = remember {
        { builder: NavGraphBuilder ->
            builder.composable("home") { HomeScreen() }
            builder.composable("settings") { SettingsScreen() }
        }
    }

    NavHost(
        navController = navController,
        startDestination = "home",
        builder = content,
    )

    SetLifecycleHandler(LocalContext.current, processor)
    SetBackHandler(processor)
    SetDialogAndError(processor)
}

@Composable
private fun SetDialogAndError(processor: EventProcessor) {
    // collectAsState makes this helper recompose on each state emission. The dialog shows for as
    // long as state.dialog is non-null.
    val state = processor.state.collectAsState().value
    state.dialog?.let { ScreenDialog(processor, it) }

    // The effect is keyed on the error object, so each new error shows one toast and then sends
    // ErrorShowed. When the message is null, the toast falls back to toString.
    val error = state.error ?: return
    val context = LocalContext.current
    LaunchedEffect(error) {
        Toast.makeText(context, error.message ?: error.toString(), Toast.LENGTH_LONG).show()
        processor.send(Event.ErrorShowed)
    }
}

@Composable
private fun SetLifecycleHandler(context: Context, processor: EventProcessor) {

    // This is keyed on processor and context, so OnLifecycleEvent gets the same callback until one
    // of them changes.
    val callback = remember(processor, context) {
        { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Processing is started before this resume's Reload or LauncherNotFound is
                    // sent. ON_STOP stops it again.
                    processor.startProcessing()

                    if (!isLauncherInstalled(context)) {
                        processor.send(Event.LauncherNotFound)
                    } else {
                        processor.send(Event.Reload)
                    }
                }

                Lifecycle.Event.ON_PAUSE -> {
                    processor.send(Event.ToggleSearch(false))
                    processor.send(Event.ToggleInstallScriptDialog(false))
                }

                Lifecycle.Event.ON_STOP -> {
                    processor.stopProcessing()
                }

                Lifecycle.Event.ON_DESTROY -> {
                    // savedState is a top-level variable. It takes a snapshot of the current state
                    // value when the activity is destroyed.
                    savedState = processor.state.value
                }

                else -> {}
            }
        }
    }

    OnLifecycleEvent(callback)
}

@Composable
private fun SetBackHandler(processor: EventProcessor) {
    // The cast yields null when the context is not an Activity. In that case a back press on home
    // does nothing.
    val activity = LocalContext.current as? Activity
    val state = processor.state.collectAsState()

    fun handle() {
        // The order of the checks matters. For example, on settings with search open, the first
        // back press closes search and the second one navigates home. Home moves the task to the
        // back instead of sending an event.
        when {
            state.value.searchOpened -> processor.send(
                Event.ToggleSearch(false)
            )

            state.value.scriptDetailsOpened != ScriptDetails.None -> processor.send(
                Event.DetailsOpenedForScript(null)
            )

            state.value.screen == "settings" -> processor.send(
                Event.NavigateHome
            )

            state.value.screen == "home" -> activity?.moveTaskToBack(false)

            else -> processor.send(
                Event.NavigateBack
            )
        }
    }

    // handle reads state.value each time it is called, so the remembered reference still sees the
    // latest state.
    val callback = remember(state, processor, activity) { ::handle }

    BackHandler(onBack = callback)
}
