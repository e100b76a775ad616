/*
 * Chooses between the connect screen and the input screen, and lays the privacy consent dialog
 * over whichever is shown while consent is false. The choice rests on a local flag. It turns on
 * when the client's state becomes Connected, and only the input screen's exit callback turns it
 * off again. Everything else comes from the shared Voice2TextViewModel: consent, connection state,
 * error messages shown as toasts, drafts, history and discovery. ConnectScreen reads these flows
 * and sends each user action back to the view model.
 */
package net.welrabex.ariken.voice2text

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import net.welrabex.ariken.voice2text.net.ConnectionState
import net.welrabex.ariken.voice2text.ui.ContactFeedbackDialog
import net.welrabex.ariken.voice2text.ui.InputScreen
import net.welrabex.ariken.voice2text.ui.PrivacyPolicyDialog
import net.welrabex.ariken.voice2text.ui.Voice2TextViewModel

/** Privacy consent, then the connect screen, or the input screen once connected. */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // The factory needs the application object to be Voice2TextApp; any other Application class
    // makes this cast throw.
    val viewModel: Voice2TextViewModel =
        viewModel(factory = Voice2TextViewModel.factoryFor(context.applicationContext as Voice2TextApp))
    val privacyAccepted by viewModel.privacyAccepted.collectAsState()
    val state by viewModel.state.collectAsState()
    // This flag is kept with remember and not saved, so it starts false again after the activity
    // is recreated. The LaunchedEffect below then sets it back to true if the state is still
    // Connected.
    var showInput by remember { mutableStateOf(false) }
    var showPolicy by remember { mutableStateOf(false) }

    // Runs on every ON_START, so each return to the foreground calls onAppForegrounded, not just
    // the first launch.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.onAppForegrounded() }
    // Keyed on Unit, so it collects errors once for the lifetime of the composition. Each emitted
    // message becomes a short toast.
    LaunchedEffect(Unit) {
        viewModel.errors.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    // Re-runs on every state change, but only Connected changes the flag. Reconnecting, Failed or
    // Disconnected leave the input screen up until its own callback closes it.
    LaunchedEffect(state) {
        if (state is ConnectionState.Connected) showInput = true
    }

    if (showInput) {
        InputScreen(viewModel) { showInput = false }
    } else {
        ConnectScreen(viewModel, onShowPolicy = { showPolicy = true })
    }

    // The check matches only false, so any other value shows no dialog. The empty onDismissRequest
    // means back or an outside tap cannot close it; only agree or disagree can.
    if (privacyAccepted == false) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.privacy_consent_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.privacy_consent_body))
                    // Opens the full policy without touching consent. Once the policy is closed,
                    // the consent dialog is still there because privacyAccepted has not changed.
                    TextButton(onClick = { showPolicy = true }) {
                        Text(stringResource(R.string.privacy_consent_read_full))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = viewModel::acceptPrivacyPolicy) {
                    Text(stringResource(R.string.privacy_consent_agree))
                }
            },
            dismissButton = {
                TextButton(onClick = { (context as? Activity)?.finish() }) {
                    Text(stringResource(R.string.privacy_consent_disagree))
                }
            },
        )
    }
    // One flag serves two triggers: the link in the consent dialog and the privacy entry on the
    // connect screen.
    if (showPolicy) PrivacyPolicyDialog { showPolicy = false }
}

/**
 * A form bound to the view model's draft flows. Every keystroke goes through setHostDraft or
 * setPortDraft, and connect decides whether the drafts are usable. The tests expect a blank host
 * or port 80 to start nothing.
 */
@Composable
private fun ConnectScreen(viewModel: Voice2TextViewModel, onShowPolicy: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val host by viewModel.hostDraft.collectAsState()
    val port by viewModel.portDraft.collectAsState()
    val history by viewModel.connectionHistory.collectAsState()
    val discovery by viewModel.discoveryState.collectAsState()
    var showFeedback by remember { mutableStateOf(false) }
    var confirmDeletion by remember { mutableStateOf(false) }
    // These strings are read here because the click lambdas below are not composable and cannot
    // call stringResource.
    val downloadUrl = stringResource(R.string.connect_desktop_download_url)
    val copied = stringResource(R.string.connect_desktop_download_copied)

    // System bar and IME padding come before verticalScroll, so the scroll viewport shrinks above
    // the keyboard. The 16dp padding comes after it, so it applies inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.connect_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.connect_subtitle), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = host,
            onValueChange = viewModel::setHostDraft,
            label = { Text(stringResource(R.string.connect_host_label)) },
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = viewModel::clearHostDraft) {
                    Icon(Icons.Filled.Clear, contentDescription = stringResource(R.string.connect_host_clear))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The Number keyboard only changes which keyboard appears. The field still accepts any
        // text, so setPortDraft receives the raw string.
        OutlinedTextField(
            value = port,
            onValueChange = viewModel::setPortDraft,
            label = { Text(stringResource(R.string.connect_port_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = viewModel::connect, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.connect_button))
        }

        // Binding the delegated value to a local lets the branches smart-cast it; a delegated
        // property cannot be smart-cast.
        when (val d = discovery) {
            is Voice2TextViewModel.DiscoveryState.VerifyingSaved ->
                Text(stringResource(R.string.discovery_verifying_saved, d.host))
            Voice2TextViewModel.DiscoveryState.Scanning -> Text(stringResource(R.string.discovery_scanning))
            Voice2TextViewModel.DiscoveryState.NoneFound -> Text(stringResource(R.string.discovery_none_found))
            is Voice2TextViewModel.DiscoveryState.Found -> {
                Text(stringResource(R.string.discovery_pick))
                // Each candidate gets its own button, which hands that entry to chooseDiscovered.
                d.candidates.forEach { found ->
                    TextButton(onClick = { viewModel.chooseDiscovered(found) }) { Text("${found.host}:${found.port}") }
                }
            }
            Voice2TextViewModel.DiscoveryState.Idle -> Unit
        }
        // Rescan is shown whatever the discovery state, including Idle.
        TextButton(onClick = viewModel::rescan) { Text(stringResource(R.string.discovery_rescan)) }

        // The whole history section is hidden when the list is empty. Tapping an entry fills both
        // fields, as the connect screen test checks.
        if (history.isNotEmpty()) {
            Text(stringResource(R.string.connect_history_label), style = MaterialTheme.typography.titleSmall)
            history.forEach { entry ->
                TextButton(onClick = { viewModel.applyHistoryEntry(entry) }) { Text("${entry.host}:${entry.port}") }
            }
        }

        Text(stringResource(R.string.connect_desktop_download_hint), style = MaterialTheme.typography.bodySmall)
        Text(downloadUrl, style = MaterialTheme.typography.bodySmall)
        // Copies the URL read during composition and shows the confirmation toast at once.
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(downloadUrl))
            Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
        }) { Text(stringResource(R.string.connect_desktop_download_copy)) }

        TextButton(onClick = { showFeedback = true }) { Text(stringResource(R.string.contact_feedback_action)) }
        TextButton(onClick = onShowPolicy) { Text(stringResource(R.string.privacy_policy_entry)) }
        TextButton(onClick = { confirmDeletion = true }) { Text(stringResource(R.string.account_deletion_entry)) }
    }

    if (showFeedback) ContactFeedbackDialog { showFeedback = false }
    // Confirming closes the dialog first, then revokes consent. The entries test expects the host
    // and history to be cleared and the consent dialog to come back.
    if (confirmDeletion) {
        AlertDialog(
            onDismissRequest = { confirmDeletion = false },
            title = { Text(stringResource(R.string.account_deletion_title)) },
            text = { Text(stringResource(R.string.account_deletion_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeletion = false
                    viewModel.revokePrivacyConsent()
                }) { Text(stringResource(R.string.account_deletion_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeletion = false }) {
                    Text(stringResource(R.string.account_deletion_cancel))
                }
            },
        )
    }
}
