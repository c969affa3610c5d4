/*
 * Shows a centred, clickable "add script" title across the full width. A tap sends
 * Event.ToggleInstallScriptDialog(true) to the given EventProcessor, which is left to handle the
 * request.
 */
package ru.ixnevik.aiostore.components.script

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun AddScriptMessage(processor: EventProcessor) {
    Box(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Only the padded text is clickable, not the full-width Box, so taps beside the label send
        // nothing.
        Text(
            modifier = Modifier
                .padding(16.dp)
                .align(Alignment.Center)
                .clickable { processor.send(Event.ToggleInstallScriptDialog(true)) },
            text = stringResource(id = R.string.add_script),
            style = MaterialTheme.typography.titleMedium,
        )
    }

}
