/*
 * Picks one of three icon buttons from two flags and hands a press to a callback. The script
 * variant wires those callbacks to script install and update events. The profile card reuses the
 * same control with its own events.
 */
package ru.ixnevik.aiostore.components.script

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

/**
 * Install when the repository script is not installed, update when it is outdated; an installed,
 * current script shows a disabled mark.
 */
@Composable
fun InstallScriptButton(processor: EventProcessor, script: Script) {
    InstallControl(script.isInstalled, script.isOutdated,
        onInstall = { processor.send(Event.InstallScriptClicked(script)) },
        onUpdate = { processor.send(Event.UpdateScriptClicked(script)) })
}

/**
 * The install, update or installed control that repository scripts and profiles share.
 */
@Composable
fun InstallControl(isInstalled: Boolean, isOutdated: Boolean, onInstall: () -> Unit, onUpdate: () -> Unit) {
    // Order matters: not installed is tested first, so an item flagged both uninstalled and
    // outdated still gets the install button. Only installed items can show update.
    when {
        !isInstalled -> IconButton(onClick = onInstall) {
            Icon(Icons.Outlined.Download, stringResource(R.string.install), tint = MaterialTheme.colorScheme.primary)
        }
        isOutdated -> IconButton(onClick = onUpdate) {
            Icon(Icons.Outlined.Update, stringResource(R.string.update), tint = MaterialTheme.colorScheme.tertiary)
        }
        else -> IconButton(onClick = {}, enabled = false) {
            // Disabled, so a press does nothing, but the icon keeps the installed description as
            // its label.
            Icon(Icons.Outlined.CheckCircle, stringResource(R.string.installed))
        }
    }
}
