/*
 * Draws one profile as a card and turns taps into events for the EventProcessor, reading the
 * shared ScreenState without changing it. The card's own tap asks for details.
 * state.profileDetailsOpened then decides which card shows a loading line or the details section
 * under its text. Repository profiles get the shared InstallControl in the top-end corner.
 * Installed ones get an activate button in the column and a delete button in the bottom-end
 * corner. The thumbnail is a webp file in the cache folder and is left out when it cannot be
 * decoded.
 */
package ru.ixnevik.aiostore.components.profile

import android.graphics.BitmapFactory
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.components.script.InstallControl
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.ProfileDetails
import ru.ixnevik.aiostore.state.ScreenState

/**
 * The profile twin of ItemScriptCard: repository profiles get install or update, installed ones
 * activate and delete; a tap toggles the details.
 */
@Composable
fun ItemProfileCard(state: ScreenState, processor: EventProcessor, profile: Profile) {
    // Keyed on processor and profile, so recompositions reuse one click lambda, and a different
    // profile gets a fresh lambda that sends its own event.
    val onClick = remember(processor, profile) { { processor.send(Event.DetailsOpenedForProfile(profile)) } }
    // clip comes before clickable, so the press ripple stays inside the rounded corners.
    // animateContentSize animates the height change when the details appear or disappear.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clip(RoundedCornerShape(16.dp))
            .animateContentSize()
            .clickable(onClick = onClick)
    ) {
        // A Box, so the install or delete control can sit in a corner over the column rather than
        // in its flow.
        Box(Modifier.fillMaxWidth()) {
            val details = state.profileDetailsOpened
            if (profile.isRemote) {
                Box(Modifier.align(Alignment.TopEnd).padding(end = 8.dp, top = 4.dp)) {
                    InstallControl(profile.isInstalled, profile.isOutdated,
                        onInstall = { processor.send(Event.InstallProfileClicked(profile)) },
                        onUpdate = { processor.send(Event.UpdateProfileClicked(profile)) })
                }
            } else if ((details as? ProfileDetails.Loaded)?.profile != profile) {
                // Shown for installed profiles except while this card's own details are Loaded;
                // during Loading the button stays.
                DeleteProfileButton(processor, profile, Modifier.align(Alignment.BottomEnd).padding(12.dp))
            }
            Column(Modifier.padding(16.dp)) {
                Thumbnail(profile)
                // The end padding keeps a long title from running under the control in the top-end
                // corner.
                Text(profile.prettyName, Modifier.padding(end = 48.dp),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text(profile.description.ifEmpty { stringResource(R.string.no_description) },
                    Modifier.padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(8.dp))
                if (profile.author.isNotEmpty()) {
                    Text(profile.author, style = MaterialTheme.typography.labelMedium)
                }
                if (profile.version.isNotEmpty()) {
                    Text(stringResource(R.string.version) + ": " + profile.version,
                        style = MaterialTheme.typography.labelMedium)
                }
                if (!profile.isRemote) {
                    ActivateProfileButton(processor, profile)
                }
                // Every card reads the same details state. Loading and Loaded draw only on the
                // card whose profile equals the one they hold, so the other cards stay collapsed.
                when (details) {
                    ProfileDetails.None -> {}
                    is ProfileDetails.Loading -> if (details.profile == profile) {
                        Text(stringResource(R.string.loading), Modifier.padding(top = 16.dp),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                    is ProfileDetails.Loaded -> if (details.profile == profile) ProfileDetails(profile)
                }
            }
        }
    }
}

/**
 * The thumbnail that fetchThumbnailsToCache unpacked into the cache folder, named after the zip.
 */
@Composable
private fun Thumbnail(profile: Profile) {
    val cacheDir = LocalContext.current.cacheDir
    // Decoded once per file name: for dark.zip it reads dark.webp from cacheDir. decodeFile gives
    // null for a missing or unreadable file, and the return then leaves the card without an image.
    val bitmap = remember(profile.file) {
        BitmapFactory.decodeFile(File(cacheDir, profile.file.removeSuffix(".zip") + ".webp").path)
    } ?: return
    Image(bitmap.asImageBitmap(), null, Modifier.padding(bottom = 8.dp).clip(RoundedCornerShape(8.dp)))
}

/**
 * Shows nothing when the profile has no additionalInfo. It shows one no-info line when there is
 * neither a changelog nor a screenshot. Otherwise it shows the screenshots in one row, followed by
 * a titled changelog if there is one.
 */
@Composable
private fun ProfileDetails(profile: Profile) {
    val info = profile.additionalInfo ?: return
    Column(Modifier.padding(top = 16.dp)) {
        if (info.changelog.isEmpty() && info.screenshots.isEmpty()) {
            Text(stringResource(R.string.no_add_info), style = MaterialTheme.typography.bodyMedium)
            // Leaving the Column here means neither the screenshot row nor the changelog is
            // composed.
            return@Column
        }
        Row {
            info.screenshots.forEach {
                Image(it.asImageBitmap(), null, Modifier.padding(end = 8.dp))
            }
        }
        if (info.changelog.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Text(stringResource(R.string.changelog), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            Text(info.changelog, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
