/*
 * Renders a Material alert dialog from a Dialog value and forwards user actions to the
 * EventProcessor as events that carry that dialog: confirm sends DialogConfirmed, while the
 * dismiss button or a dismiss request sends DialogDismissed.
 */
package ru.ixnevik.aiostore.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.ixnevik.aiostore.state.Dialog
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor

@Composable
fun ScreenDialog(
  processor: EventProcessor,
  dialog: Dialog,
) {
  // Callbacks are remembered with processor and dialog as keys, so the same lambda is kept across
  // recompositions until either changes.
  AlertDialog(
    onDismissRequest =
      remember(processor, dialog) {
        { processor.send(Event.DialogDismissed(dialog)) }
      },
    confirmButton = {
      TextButton(
        onClick =
          remember(processor, dialog) {
            { processor.send(Event.DialogConfirmed(dialog)) }
          },
      ) {
        Text(dialog.confirmButton)
      }
    },
    dismissButton = {
      if (dialog.dismissButton != null) {
        TextButton(
          onClick =
            remember(processor, dialog) {
              { processor.send(Event.DialogDismissed(dialog)) }
            },
        ) {
          Text(dialog.dismissButton)
        }
      }
    },
    title = { Text(dialog.title) },
    text = { Text(dialog.text) },
  )
}
