/*
 * Shows a profile's activation state as a clickable row and reports clicks to the event processor.
 * When the profile is enabled, the row shows a bullet and the "active" label in the tertiary
 * color. Otherwise it shows only the "activate" label in the primary color.
 */
package ru.ixnevik.aiostore.components.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun ActivateProfileButton(processor: EventProcessor, profile: Profile) {
    // Both the bullet and the enabled label use this color, so they always match.
    val activeColor = MaterialTheme.colorScheme.tertiary
    val activateColor = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .padding(12.dp)
            .clickable { processor.send(Event.ActivateProfileClicked(profile)) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The bullet and the 8 dp gap appear only when the profile is enabled, so the label starts
        // further right in that case.
        if(profile.isEnabled) {
            Text(
                text = "\u2022",
                style = MaterialTheme.typography.titleMedium,
                color = activeColor
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // Text and color both depend on isEnabled, so they change together.
        Text(
            text = if (profile.isEnabled) stringResource(R.string.active)
                else stringResource(R.string.activate),
            style = MaterialTheme.typography.titleMedium,
            color = if (profile.isEnabled) activeColor else activateColor
        )
    }
}
