/*
 * Shows a full-screen message saying the launcher was not found, as centered medium-title text
 * with a 16 dp margin.
 */
package ru.ixnevik.aiostore.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.ixnevik.aiostore.R

@Composable
fun LauncherNotFoundMessage() {
  // The box fills both dimensions so that centering the text puts it in the middle of the
  // available area rather than at the top.
  Box(
    modifier =
      Modifier
        .fillMaxHeight()
        .fillMaxWidth(),
  ) {
    Text(
      stringResource(R.string.launcher_not_found),
      modifier =
        Modifier
          .padding(16.dp)
          .align(Alignment.Center),
      style = MaterialTheme.typography.titleMedium,
    )
  }
}
