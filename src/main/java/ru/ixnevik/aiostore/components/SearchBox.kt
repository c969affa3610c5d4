/*
 * Shows a floating search control whose appearance is animated by `visible`, and which expands
 * into a text field card while `state.searchOpened` is set. The composable never changes state
 * itself: typing, toggling and the updates shortcut each send an event to the injected
 * `EventProcessor`. What it displays comes back only through `ScreenState`. The card sits behind
 * the floating button, which overlaps its right end and toggles it. An extra download icon inside
 * the button appears while updates are available.
 */
package ru.ixnevik.aiostore.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.Filter
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.ScreenState
import ru.ixnevik.aiostore.theme.fabElevation
import ru.ixnevik.aiostore.theme.fabShape
import ru.ixnevik.aiostore.theme.fabSize

/**
 * `visible` drives only the enter and exit animation. `state` supplies `searchOpened`,
 * `searchString` and `updatesAvailable`, which choose what is drawn inside.
 */
@Composable
fun SearchBox(
    state: ScreenState,
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    val eventProcessor = koinInject<EventProcessor>()
    // Remembering keeps the same requester across recompositions, so the `LaunchedEffect` keyed on
    // it does not restart on every recomposition while the card stays shown.
    val focusRequester = remember { FocusRequester() }
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current

    // The offset lambda ignores the measured height and always returns 40dp in pixels, so at
    // density 2.0 the box slides up from 80px below. It is remembered per density so the lambda
    // stays stable.
    val enter = slideInVertically(
        initialOffsetY = remember(density) { { _: Int -> with(density) { 40.dp.roundToPx() } } }
    ) + fadeIn()
    // Exit is only a 120 ms fade with no slide. It has no inputs, so it is built once.
    val exit = remember {
        fadeOut(keyframes { durationMillis = 120 })
    }

    AnimatedVisibility(
        visible = visible,
        enter = enter,
        exit = exit,
        modifier = modifier
    ) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
        ) {
            // The card exists only while search is open. Closing it removes the field from
            // composition, and reopening runs the focus effect again.
            if (state.searchOpened) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(fabSize),
                    shape = fabShape,
                    elevation = CardDefaults.cardElevation(fabElevation),
                    border = BorderStroke(2.dp, MaterialTheme.colorScheme.outline)
                ) {
                    // The field shows `state.searchString`, so a typed character appears only
                    // after the `SearchTyped` event has been processed into new state. The end
                    // padding of `fabSize` minus 4dp keeps text from running under the button that
                    // covers the card's right end.
                    TextField(
                        value = state.searchString, onValueChange = { eventProcessor.send(Event.SearchTyped(it)) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        maxLines = 1,
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            disabledIndicatorColor = Color.Transparent
                        ),
                        modifier = Modifier
                            .padding(start = 8.dp, end = fabSize - 4.dp)
                            .focusRequester(focusRequester)
                    )

                    // Focus the field first, then bring up the keyboard after a short pause
                    LaunchedEffect(focusRequester) {
                        focusRequester.requestFocus()
                        delay(100)
                        // When no keyboard controller is available, the field is still focused but
                        // no keyboard is requested.
                        softwareKeyboardController?.show()
                    }
                }
            }

            // Sending the negation of the current flag makes each tap flip search open or closed.
            // Bottom-end alignment lines the button up with the card's right edge, and both are
            // `fabSize` tall.
            FloatingActionButton(
                onClick = { eventProcessor.send(Event.ToggleSearch(!state.searchOpened)) },
                shape = fabShape,
                elevation = FloatingActionButtonDefaults.elevation(fabElevation),
                modifier = Modifier.align(Alignment.BottomEnd)
            ) {
                // When the download icon appears or disappears, the button's width animates over
                // 300 ms instead of jumping.
                Row(
                    modifier = Modifier
                        .animateContentSize(tween(300, easing = FastOutSlowInEasing)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The download icon has its own click handler that selects the updates filter
                    // on the repository scripts page. Taps on the search icon fall through to the
                    // button's toggle.
                    if (state.updatesAvailable)
                        Icon(
                            Icons.Outlined.Download, null,
                            modifier = Modifier
                                .clickable {
                                    eventProcessor.send(Event.SourceAndFilterSelected(Page.RepositoryScripts, Filter.Updates))
                                }
                                .padding(start = 16.dp, top = 16.dp, end = 8.dp, bottom = 16.dp)
                        )
                    Icon(
                        Icons.Outlined.Search, null,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}
