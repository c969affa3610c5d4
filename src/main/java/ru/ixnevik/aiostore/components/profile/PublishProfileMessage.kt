/*
 * Shows a centered, clickable title that opens an informational dialog through the EventProcessor.
 * The dialog's title, text and button label come from string resources resolved at click time.
 */
package ru.ixnevik.aiostore.components.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.state.Dialog
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

/**
 * Clickable text under the repository profiles; a tap opens a dialog that tells how to publish one.
 */
@Composable
fun PublishProfileMessage(processor: EventProcessor) {
    // Captured here because the click lambda is not composable, so it resolves strings with
    // context.getString instead of stringResource.
    val context = LocalContext.current
    Box(
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            modifier = Modifier
                .padding(16.dp)
                .align(Alignment.Center)
                .clickable {
                    // The confirm action is empty because the dialog only informs; its button uses
                    // the platform's OK label.
                    processor.send(
                        Event.OpenDialog(
                            Dialog(
                                title = context.getString(R.string.publish_profile),
                                text = context.getString(R.string.publish_profile_text),
                                confirmButton = context.getString(android.R.string.ok),
                                confirmAction = {}
                            )
                        )
                    )
                },
            text = stringResource(id = R.string.publish_profile),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
