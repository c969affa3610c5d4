/*
 * Builds the store's home screen from an EventProcessor that is fetched from the current Koin
 * scope, and redraws whenever the processor's state changes. User actions go back to the processor
 * as Event objects through send. The state decides what appears: a launcher-missing message, the
 * main list, or the system document picker. MainScreen puts the list and the search box in a
 * weighted box above the bottom bar, and MainList fills the list by the current Page. A document
 * the user picks comes back through the activity-result launcher as Event.DocumentSelected.
 */
package ru.ixnevik.aiostore.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope
import ru.ixnevik.aiostore.components.BottomBar
import ru.ixnevik.aiostore.components.LauncherNotFoundMessage
import ru.ixnevik.aiostore.components.SearchBox
import ru.ixnevik.aiostore.components.profile.ItemProfileCard
import ru.ixnevik.aiostore.components.profile.PublishProfileMessage
import ru.ixnevik.aiostore.components.script.AddScriptMessage
import ru.ixnevik.aiostore.components.script.ItemScriptCard
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.ScreenState
import ru.ixnevik.aiostore.theme.fabPadding
import ru.ixnevik.aiostore.theme.fabSize

@Composable
fun HomeScreen() {
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the processor is looked up once per scope rather than on every
    // recomposition.
    val processor = remember(scope) { scope.get<EventProcessor>() }
    val state by processor.state.collectAsState()
    // The launcher is registered on every composition, before the branches below, so it already
    // exists when installOwnScriptClicked turns true.
    val launcher = createDocumentResultLauncher(processor)

    if (state.launcherInstalled) {
        MainScreen(state, processor)
    } else {
        LauncherNotFoundMessage()
    }

    // The picker is launched during composition whenever the state has this flag set.
    if (state.installOwnScriptClicked) {
        LaunchDocumentPicker(launcher)
    }
}

@Composable
private fun createDocumentResultLauncher(processor: EventProcessor) = rememberLauncherForActivityResult(
    ActivityResultContracts.OpenDocument()
) { uri ->
    uri?.let {
        // OpenDocument gives null when the user cancels, and in that case no event is sent.
        CoroutineScope(Dispatchers.Main).launch {
            processor.send(Event.DocumentSelected(it))
        }
    }
}

@Composable
private fun LaunchDocumentPicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    try {
        // The single MIME pattern allows documents of any type.
        launcher.launch(arrayOf("*/*"))
    } catch (e: Exception) {
        // A failed launch, for example when no app can handle the picker intent, is printed and
        // ignored, and the screen keeps running.
        e.printStackTrace()
    }
}

@Composable
private fun MainScreen(state: ScreenState, processor: EventProcessor) {
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when this boolean flips, not on every scroll
    // step.
    val isOnTop by remember {
        derivedStateOf { listState.firstVisibleItemIndex == 0 }
    }

    // While search is open, the list's content gets extra bottom space equal to the FAB size plus
    // its padding, so the last items can still scroll clear of the search box drawn over them.
    val paddingValues = if (state.searchOpened) {
        PaddingValues(bottom = fabSize + fabPadding)
    } else PaddingValues(0.dp)

    val modifier = Modifier
        .fillMaxSize()
        .navigationBarsPadding()
        .windowInsetsPadding(WindowInsets.ime)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this box all the column height left over after the bottom bar is
        // measured.
        Box(Modifier.weight(1f)) {
            MainList(state, processor, paddingValues, listState)

            // The boolean argument is true when the list shows its first item or when search is
            // open.
            SearchBox(
                state,
                isOnTop || state.searchOpened,
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart)
                    .padding(fabPadding)
            )
        }

        Box {
            BottomBar(processor)
        }
    }
}

@Composable
private fun MainList(
    state: ScreenState,
    processor: EventProcessor,
    paddingValues: PaddingValues,
    listState: LazyListState
) {
    // The refresh indicator follows state.refreshing, so it stops only when the processor clears
    // that flag.
    val swipeRefreshState = rememberSwipeRefreshState(state.refreshing)

    SwipeRefresh(
        state = swipeRefreshState,
        onRefresh = { processor.send(Event.Reload) },
        swipeEnabled = !state.searchOpened
    ) {
        LazyColumn(state = listState, contentPadding = paddingValues) {
            // Binding page with val lets each branch receive it as the narrowed Page.Scripts or
            // Page.Profiles subtype.
            when (val page = state.page) {
                is Page.Scripts -> scriptsList(state, processor, page)
                is Page.Profiles -> profilesList(state, processor, page)
            }
        }
    }
}

private fun LazyListScope.scriptsList(state: ScreenState, processor: EventProcessor, page: Page.Scripts) {
    items(state.visibleScripts) { script ->
        ItemScriptCard(state, processor, script)
    }
    // Only the InstalledScripts page adds a trailing AddScriptMessage item after the script cards.
    if (page == Page.InstalledScripts) {
        item { AddScriptMessage(processor) }
    }
}

private fun LazyListScope.profilesList(state: ScreenState, processor: EventProcessor, page: Page.Profiles) {
    items(state.visibleProfiles) { profile ->
        ItemProfileCard(state, processor, profile)
    }
    // Only the RepositoryProfiles page adds a trailing PublishProfileMessage item after the
    // profile cards.
    if (page == Page.RepositoryProfiles) {
        item { PublishProfileMessage(processor) }
    }
}
