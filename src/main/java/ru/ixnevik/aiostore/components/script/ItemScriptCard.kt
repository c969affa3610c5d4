/*
 * Renders one script as a clickable card that lists its metadata and, when it is the script whose
 * details are open in the shared screen state, adds a loading note or the loaded changelog and
 * screenshot. Clicking the card sends a details-opened event to the processor. Every card reads
 * the same scriptDetailsOpened value, and the detail helpers return early for any other script, so
 * only the matching card grows. animateContentSize smooths that height change.
 */
package ru.ixnevik.aiostore.components.script

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import ru.ixnevik.aiolauncher.provider.ScriptsContract
import ru.ixnevik.aiostore.R
import ru.ixnevik.aiostore.composables.IconText
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.state.Event
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.ScreenState
import ru.ixnevik.aiostore.state.ScriptDetails

@Composable
fun ItemScriptCard(state: ScreenState, processor: EventProcessor, script: Script) {
	val cardModifier = Modifier
		.fillMaxWidth()
		.padding(8.dp)
		.clip(RoundedCornerShape(16.dp))
		.animateContentSize(
			animationSpec = tween(
				durationMillis = 300,
				easing = FastOutSlowInEasing
			)
		)
	
	// Remembered so the clickable keeps one interaction source across recompositions; together
	// with a null indication, the card shows no ripple.
	val interactionSource = remember { MutableInteractionSource() }
	// Keyed on processor and script, so the click lambda is rebuilt only when one of them changes.
	val onClick = remember(processor, script) {{ processor.send(Event.DetailsOpenedForScript(script)) }}
	
	Card(
		modifier = cardModifier
			.clickable(
				interactionSource = interactionSource,
				indication = null,
				onClick = onClick
			)
	) {
		Box(Modifier.fillMaxWidth()) {
			InstallScriptButton(
				Modifier
					.align(Alignment.TopEnd)
					.padding(end = 8.dp, top = 4.dp),
				script, processor)
			
			// Null unless details are fully loaded, so while details are None or Loading the
			// delete button depends only on isExternal.
			val details = state.scriptDetailsOpened as? ScriptDetails.Loaded
			// The delete button is shown for external scripts, except in the card whose script has
			// loaded details open.
			if (details?.script != script && script.isExternal) {
				DeleteScriptButton(
					processor,
					script,
					Modifier
						.align(Alignment.BottomEnd)
						.padding(end = 12.dp, bottom = 12.dp))
			}
			
			Column(Modifier.padding(16.dp)) {
				Row {
					Icon(
						script.typeIcon, null,
						Modifier
							.size(16.dp)
							.align(Alignment.CenterVertically)
					)
					// The 48dp end padding keeps a long title clear of the control aligned to the
					// top-right corner.
					Text(script.prettyName, Modifier.padding(start = 4.dp, end = 48.dp),
						fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
				}
				Spacer(Modifier.height(8.dp))
				// An empty description falls back to a localized placeholder.
				val desc = script.description.ifEmpty {
					stringResource(R.string.no_description) }
				Text(desc, Modifier.padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium)
				// Only search scripts show a prefix; pipe-separated alternatives become a comma
				// list, so "g|web" is shown as "g, web".
				if (script.type == "search" && script.prefix.isNotEmpty()) {
					Text(
						stringResource(R.string.prefix) + ": " +
							script.prefix.replace("|", ", "),
						Modifier.padding(end = 12.dp),
						style = MaterialTheme.typography.bodyMedium)
				}
				Spacer(Modifier.height(8.dp))
				if (script.author.isNotEmpty()) {
					Text(script.author, Modifier.padding(end = 12.dp), style = MaterialTheme.typography.labelMedium)
				}
				if (script.version.isNotEmpty()) {
					Text(stringResource(R.string.version) + ": " + script.version,
						Modifier.padding(end = 12.dp), style = MaterialTheme.typography.labelMedium)
				}
				if (script.repo.isNotEmpty()) {
					Text(stringResource(R.string.repository) + ": " + script.repo,
						Modifier.padding(end = 12.dp), MaterialTheme.colorScheme.primary,
						style = MaterialTheme.typography.labelMedium)
				}
				Spacer(Modifier.height(8.dp))
				Row(verticalAlignment = Alignment.Bottom) {
					IconText(script.typeIcon, script.typeLabel)
					if (script.needsRoot) {
						IconText(Icons.Outlined.Tag, "Root")
					}
					// The language tag is skipped for English and for error-file entries;
					// Locale("de").displayLanguage names the language in the device's default
					// locale, for example "German" on an English device.
					if (script.lang != "en" && script.file != ScriptsContract.ERROR_FILE_NAME) {
						IconText(Icons.Outlined.Translate, Locale(script.lang).displayLanguage)
					}
				}
				// Every card reaches this branch, and the two helpers check the script themselves.
				when (val details = state.scriptDetailsOpened) {
					ScriptDetails.None -> {}
					is ScriptDetails.Loading -> LoadingMessage(details, script)
					is ScriptDetails.Loaded -> ScriptDetails(details, script)
				}
			}
		}
	}
}



@Composable
private fun LoadingMessage(details: ScriptDetails.Loading, script: Script) {
	// Only the card whose script equals the one being loaded shows the loading note.
	if (script != details.script) return
	Column(Modifier.padding(top = 16.dp)) {
		Text(stringResource(R.string.loading), style = MaterialTheme.typography.bodyMedium)
	}
}

@Composable
private fun ScriptDetails(details: ScriptDetails.Loaded, script: Script) {
	if (script != details.script) return
	// A loaded script with no additionalInfo shows nothing here, not even the no-info message.
	val info = script.additionalInfo ?: return
	
	Column(Modifier.padding(top = 16.dp)) {
		// The placeholder appears only when there is neither a changelog nor a screenshot.
		if (info.changelog.isEmpty() && info.screenshot == null) {
			Text(stringResource(R.string.no_add_info), style = MaterialTheme.typography.bodyMedium)
		} else {
			val screenshot = info.screenshot
			if (screenshot != null) {
				Image(bitmap = screenshot.asImageBitmap(), contentDescription = null)
			}
			// The gap is added only when both a screenshot and a changelog are present.
			if (screenshot != null && info.changelog.isNotEmpty())
				Spacer(Modifier.height(16.dp))
			if (info.changelog.isNotEmpty()) {
				Text(stringResource(R.string.changelog),
					fontWeight = FontWeight.Bold,
					style = MaterialTheme.typography.titleSmall)
				Spacer(Modifier.height(8.dp))
				Text(info.changelog, style = MaterialTheme.typography.bodyMedium)
			}
		}
	}
}

@Composable
private fun InstallScriptButton(modifier: Modifier, script: Script, processor: EventProcessor) {
	Box(modifier) {
		// A control appears only for .lua files that are not modules. Remote scripts get the
		// two-argument install overload, and other scripts get an enable switch.
		if (script.file.endsWith(".lua") && !script.isModule()) {
			if (script.isRemote) InstallScriptButton(processor, script)
			else EnableScriptSwitch(script)
		}
	}
}
