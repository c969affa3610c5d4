/*
 * Tracks the script details view: nothing open, a script still loading, or a loaded script.
 */
package ru.ixnevik.aiostore.state

import ru.ixnevik.aiostore.model.Script

sealed class ScriptDetails {
    data object None : ScriptDetails()
    data class Loading(val script: Script) : ScriptDetails()
    data class Loaded(val script: Script) : ScriptDetails()
}
