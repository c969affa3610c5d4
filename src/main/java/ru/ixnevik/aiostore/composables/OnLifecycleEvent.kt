/*
 * Ties a LifecycleEventObserver to composition through DisposableEffect. It is added when the
 * effect starts and removed when the effect leaves or the owner changes.
 */
package ru.ixnevik.aiostore.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Hands every event of the current lifecycle owner to the callback while this is composed.
 */
@Composable
fun OnLifecycleEvent(callback: (owner: LifecycleOwner, event: Lifecycle.Event) -> Unit) {
    // Holding the callback in state lets the one observer call the latest lambda without
    // re-registering on each recomposition.
    val currentCallback = rememberUpdatedState(callback)
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { owner, event -> currentCallback.value(owner, event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
