/*
 * Shows a trash icon for a profile; tapping it asks the event processor to open a yes/no
 * confirmation dialog. The uninstall event is sent only when that dialog's confirm action runs,
 * never by the tap itself. showDeleteProfileDialog builds the dialog from string resources, using
 * a context captured during composition.
 */
package ru.ixnevik.aiostore.components.profile

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.state.Dialog
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun DeleteProfileButton(processor: EventProcessor, profile: Profile, modifier: Modifier) {
    // The context is read here because the click lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            tint = MaterialTheme.colorScheme.secondary,
            contentDescription = null,
            modifier = Modifier
                .clickable { showDeleteProfileDialog(context, processor, profile) }
        )
    }
}

/**
 * Strings are resolved when the dialog is built, in the context's current locale, and the title is
 * the profile's prettyName.
 */
fun showDeleteProfileDialog(context: Context, processor: EventProcessor, profile: Profile) {
    processor.send(
        Event.OpenDialog(
            Dialog(
                title = profile.prettyName,
                text = context.getString(R.string.delete_profile_q),
                confirmButton = context.getString(R.string.yes),
                dismissButton = context.getString(R.string.no),
                confirmAction = { processor.send(Event.UninstallProfileClicked(profile)) },
                dismissAction = { /* do nothing */ }
            )
        )
    )
}
