/*
 * Binds a Switch to script.isEnabled and sends EnableClicked with the requested state. The switch
 * moves only when the Script passed in changes.
 */
package ru.ixnevik.aiostore.components.script

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

import org.koin.compose.koinInject

import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun EnableScriptSwitch(script: Script) {
    val processor = koinInject<EventProcessor>()

    Switch(checked = script.isEnabled, onCheckedChange = { processor.send(Event.EnableClicked(script, it)) })
}
