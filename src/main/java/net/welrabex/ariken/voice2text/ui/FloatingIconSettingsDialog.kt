/*
 * A dialog that edits the floating icon settings. It reads the view model's settings flow and
 * writes every change straight back through the view model, so there is nothing to save on OK.
 * Below the controls it shows prompts for the overlay permission and the optional usage access.
 * Both permissions are checked during composition and nothing observes them, so a prompt only
 * updates when the dialog recomposes for another reason.
 */
package net.welrabex.ariken.voice2text.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import net.welrabex.ariken.voice2text.R
import net.welrabex.ariken.voice2text.data.ConnectionSettings
import net.welrabex.ariken.voice2text.service.LauncherForegroundMonitor

@Composable
fun FloatingIconSettingsDialog(viewModel: Voice2TextViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Reading .value during composition recomposes the dialog on every settings change.
    val settings = viewModel.settings.collectAsState().value

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.input_floating_settings_ok)) }
        },
        title = { Text(stringResource(R.string.input_floating_settings)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.floating_icon_section_title), style = MaterialTheme.typography.titleSmall)
                Text(stringResource(R.string.floating_icon_section_desc), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.floating_icon_enable), modifier = Modifier.weight(1f))
                    // The switch can be turned on without overlay permission. The service only
                    // creates the icon when the setting and the permission are both present.
                    Switch(checked = settings.floatingIconEnabled, onCheckedChange = viewModel::setFloatingIconEnabled)
                }
                Text(stringResource(R.string.floating_icon_alpha_label, settings.floatingIconAlphaPercent))
                // The slider reports floats. roundToInt sends whole percents, and it calls the
                // setter on every drag step; for example, 42.6 is stored as 43.
                Slider(
                    value = settings.floatingIconAlphaPercent.toFloat(),
                    onValueChange = { viewModel.setFloatingIconAlphaPercent(it.roundToInt()) },
                    valueRange = ConnectionSettings.MIN_FLOAT_ALPHA_PERCENT.toFloat()..
                        ConnectionSettings.MAX_FLOAT_ALPHA_PERCENT.toFloat(),
                )
                // The package URI opens the permission page for this app directly rather than the
                // full list.
                if (!Settings.canDrawOverlays(context)) {
                    Text(
                        stringResource(R.string.floating_icon_permission_required),
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        )
                    }) { Text(stringResource(R.string.floating_icon_open_system_settings)) }
                }
                // Usage access is optional, so this prompt uses body text, not the error colour.
                if (!LauncherForegroundMonitor.hasUsageAccess(context)) {
                    Text(stringResource(R.string.floating_icon_usage_permission_optional), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)) }) {
                        Text(stringResource(R.string.floating_icon_open_usage_settings))
                    }
                }
            }
        },
    )
}
