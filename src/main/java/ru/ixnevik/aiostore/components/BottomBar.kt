/*
 * Builds the store screen's bottom bar in Jetpack Compose, with a page selector on the left and,
 * aligned right, a filter menu, a theme toggle and a settings icon. BottomBar collects the
 * processor's state flow and passes that snapshot down to the filter menu. User choices leave the
 * bar only as Event values sent to the same EventProcessor; no control here changes screen state
 * itself. Each dropdown keeps its own remembered expanded flag, which closes on dismissal or after
 * an item is picked.
 */
package ru.ixnevik.aiostore.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.ArrowDropUp
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.NightlightRound
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.Filter
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.ScreenState

@Composable
fun BottomBar(processor: EventProcessor) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // Remembered, so the open or closed state survives recomposition; it is set true by
        // tapping the label row and false on dismissal or selection.
        var expanded by remember { mutableStateOf(false) }
        // collectAsState recomposes the bar whenever processor.state emits, so the page label and
        // the filter menu track the latest page and filter.
        val screenState by processor.state.collectAsState()
        Box(modifier = Modifier.padding(16.dp)) {
            // The whole row, text and arrow together, is the tap target that opens the page menu.
            Row(modifier = Modifier.clickable { expanded = true }) {
                Text(
                    text = stringResource(screenState.page.labelResId),
                    style = MaterialTheme.typography.titleLarge,

                )
                Spacer(modifier = Modifier.width(4.dp))
                // The arrow points up while the menu is open and down while it is closed.
                Icon(imageVector = if (expanded) Icons.Outlined.ArrowDropUp else Icons.Outlined.ArrowDropDown,
                     contentDescription = null,
                     modifier = Modifier.align(Alignment.CenterVertically))

            }
            // Each of the four page items sends SourceSelected with its page and then closes the
            // menu; the label changes only once the processor emits a state with the new page.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                MenuItem(text = stringResource(Page.InstalledScripts.labelResId),
                         style = MaterialTheme.typography.titleLarge) {
                    processor.send(Event.SourceSelected(Page.InstalledScripts))
                    expanded = false
                }
                MenuItem(text = stringResource(Page.RepositoryScripts.labelResId),
                         style = MaterialTheme.typography.titleLarge) {
                    processor.send(Event.SourceSelected(Page.RepositoryScripts))
                    expanded = false
                }
                // Gap separating the two script pages from the two profile pages.
                Spacer(modifier = Modifier.height(12.dp))
                MenuItem(text = stringResource(Page.InstalledProfiles.labelResId),
                         style = MaterialTheme.typography.titleLarge) {
                    processor.send(Event.SourceSelected(Page.InstalledProfiles))
                    expanded = false
                }
                MenuItem(text = stringResource(Page.RepositoryProfiles.labelResId),
                         style = MaterialTheme.typography.titleLarge) {
                    processor.send(Event.SourceSelected(Page.RepositoryProfiles))
                    expanded = false
                }
            }
        }
        // fillMaxWidth combined with Arrangement.End pushes the three icons to the right edge of
        // the space left after the page selector.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 0.dp)
            .align(Alignment.CenterVertically),
            horizontalArrangement = Arrangement.End) {
            SortingDropDown(state = screenState, processor = processor)
            Spacer(modifier = Modifier.width(16.dp))
            ThemeSwitchIcon(processor = processor)
            Spacer(modifier = Modifier.width(16.dp))
            SettingsIcon(processor = processor)
        }
    }
}

/**
 * Shows the current filter as the first character of its name, uppercased, in monospace; a name of
 * "enabled" would show E. The menu's items depend on the page's type, and choosing one closes the
 * menu and sends FilterSelected with that filter.
 */
@Composable
fun SortingDropDown(state: ScreenState, processor: EventProcessor) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(modifier = Modifier.height(24.dp).clickable { expanded = true }) {
            Text(text = state.filter.name.take(1).uppercase(),
                 fontFamily = FontFamily.Monospace,
                 style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.width(4.dp))
            Icon(Icons.Outlined.Sort, contentDescription = null)

        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // On any Scripts page the menu offers All, Enabled, Search, Drawer and Widgets.
            // RepositoryScripts additionally gets Installed second and Updates last, giving five
            // items versus seven.
            if (state.page is Page.Scripts) {
                MenuItem(text = stringResource(Filter.All.labelResId)) {
                    // The menu is closed before the event is sent, both inside the same click
                    // handler.
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.All))
                }
                if (state.page is Page.RepositoryScripts) {
                    MenuItem(text = stringResource(Filter.Installed.labelResId)) {
                        expanded = false;
                        processor.send(Event.FilterSelected(Filter.Installed))
                    }
                }
                MenuItem(text = stringResource(Filter.Enabled.labelResId)) {
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.Enabled))
                }
                MenuItem(text = stringResource(Filter.Search.labelResId)) {
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.Search))
                }
                MenuItem(text = stringResource(Filter.Drawer.labelResId)) {
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.Drawer))
                }
                MenuItem(text = stringResource(Filter.Widgets.labelResId)) {
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.Widgets))
                }
                if (state.page is Page.RepositoryScripts) {
                    MenuItem(text = stringResource(Filter.Updates.labelResId)) {
                        expanded = false;
                        processor.send(Event.FilterSelected(Filter.Updates))
                    }
                }
            } else if (state.page is Page.Profiles) {
                MenuItem(text = stringResource(Filter.All.labelResId)) {
                    expanded = false;
                    processor.send(Event.FilterSelected(Filter.All))
                }
                if (state.page is Page.RepositoryProfiles) {
                    MenuItem(text = stringResource(Filter.Updates.labelResId)) {
                        expanded = false;
                        processor.send(Event.FilterSelected(Filter.Updates))
                    }
                }
            }
        }
    }
}

/**
 * Wraps DropdownMenuItem with start-aligned text. The style defaults to bodyLarge, which the
 * filter menu uses, while the page menu passes titleLarge.
 */
@Composable
private fun MenuItem(text: String,
                     style: TextStyle = MaterialTheme.typography.bodyLarge,
                     onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(text = text,
                                   textAlign = TextAlign.Start,
                                   style = style) },
                     onClick = onClick)
}

@Composable
fun ThemeSwitchIcon(processor: EventProcessor) {
    // Shows the mode a tap would move toward: a sun while the system reports dark theme, a moon
    // otherwise.
    val imageVector = if (isSystemInDarkTheme()) Icons.Outlined.LightMode else Icons.Outlined.NightlightRound
    // Read during composition and captured by the click lambda, so the event carries the system
    // dark-theme flag as of the last recomposition; deciding what to toggle is left to the
    // processor.
    val systemInDarkTheme = isSystemInDarkTheme()
    Icon(imageVector = imageVector,
         contentDescription = null,
         modifier = Modifier.clickable {
             processor.send(Event.ToggleTheme(systemInDarkTheme))
         }
    )
}

/**
 * Only sends NavigateSettings; any navigation happens wherever the processor handles that event.
 */
@Composable
fun SettingsIcon(processor: EventProcessor) {
    Icon(imageVector = Icons.Outlined.Settings,
         contentDescription = null,
         modifier = Modifier.clickable {
             processor.send(Event.NavigateSettings)
         }
    )
}
