/*
 * Draws a delete icon that, when tapped, builds a two-button confirmation Dialog titled with the
 * script's prettyName and sends it to the processor as an OpenDialog event. Only the dialog's
 * confirm action sends UninstallScriptClicked for that script.
 */
package ru.ixnevik.aiostore.components.script

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.state.Dialog
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun DeleteScriptButton(processor: EventProcessor, script: Script, modifier: Modifier) {
    // The Context is read here, during composition, because LocalContext cannot be read inside the
    // non-composable clickable lambda. The captured value supplies the dialog's strings.
    val context = LocalContext.current
    Box(modifier = modifier) {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier
                .clickable {
                    showDeleteScriptDialog(context, processor, script)
                },
            tint = MaterialTheme.colorScheme.secondary
        )
    }
}

fun showDeleteScriptDialog(
    context: Context,
    processor: EventProcessor,
    script: Script
) {
    // dismissAction is an empty lambda, so the dismiss button sends no event of its own.
    val dialog = Dialog(
        title = script.prettyName,
        text = context.getString(R.string.delete_script_q),
        confirmButton = context.getString(R.string.yes),
        dismissButton = context.getString(R.string.no),
        confirmAction = { processor.send(Event.UninstallScriptClicked(script)) },
        dismissAction = {}
    )
    processor.send(Event.OpenDialog(dialog))
}
