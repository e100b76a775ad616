/*
 * Shows the screen for typing text into a live connection, with a status banner and settings
 * button, a large text field, and clear and disconnect buttons. The view model owns the text: the
 * field shows textState, and each edit goes back through onTextChanged. The connection state
 * drives the screen. When it becomes Connected, the field takes focus and the soft keyboard opens.
 * When it is Disconnected or Failed, onDisconnected is called. A locally remembered flag opens and
 * closes the settings dialog.
 */
package net.welrabex.ariken.voice2text.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import net.welrabex.ariken.voice2text.R
import net.welrabex.ariken.voice2text.net.ConnectionState

@Composable
fun InputScreen(viewModel: Voice2TextViewModel, onDisconnected: () -> Unit) {
    val state = viewModel.state.collectAsState()
    val textState = viewModel.textState.collectAsState()
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Kept with remember, so it survives recomposition but resets to false if this screen leaves
    // composition.
    val showSettings = remember { mutableStateOf(false) }

    // This check runs during composition, not in an effect. So onDisconnected is called on every
    // recomposition while the state stays Disconnected or Failed, not once per change.
    if (state.value is ConnectionState.Disconnected || state.value is ConnectionState.Failed) {
        onDisconnected()
    }

    // Keyed on the state value, so the effect restarts on each state change. Focus and keyboard
    // are requested each time the state turns Connected, including after Reconnecting.
    LaunchedEffect(state.value) {
        if (state.value is ConnectionState.Connected) {
            // Effects run after composition, so the requester is already attached to the text
            // field below when this call runs.
            focusRequester.requestFocus()
            // The controller can be null, in which case the keyboard is simply not shown.
            keyboard?.show()
        }
    }

    if (showSettings.value) {
        // The trailing lambda clears the flag, so the dialog disappears on the next recomposition.
        FloatingIconSettingsDialog(viewModel = viewModel) { showSettings.value = false }
    }

    // imePadding shrinks the column while the keyboard is open. The weighted text field gives up
    // height, so the buttons stay above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .imePadding()
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight makes the banner take all the width the settings button leaves, pinning the
            // button to the right edge.
            StatusBanner(state.value, modifier = Modifier.weight(1f))
            IconButton(onClick = { showSettings.value = true }) {
                Text("⚙")
            }
        }

        // The field's weight makes it fill the column's spare height. minLines sets its smallest
        // height: 2 lines in landscape, 5 in portrait.
        OutlinedTextField(
            value = textState.value,
            onValueChange = viewModel::onTextChanged,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .focusRequester(focusRequester),
            supportingText = { Text(stringResource(R.string.input_hint_wechat_ime)) },
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = Int.MAX_VALUE,
            minLines = if (isLandscape) 2 else 5
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // The first button takes half the row's width, and the second fills what remains after
            // the spacer. On a 400 dp width that gives 200 dp and 188 dp.
            OutlinedButton(onClick = viewModel::clear, modifier = Modifier.fillMaxWidth(0.5f)) {
                Text(stringResource(R.string.input_clear))
            }
            Spacer(Modifier.width(12.dp))
            // The button only calls the view model. This screen calls onDisconnected only from the
            // state check above.
            OutlinedButton(onClick = viewModel::disconnect, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.input_disconnect))
            }
        }
    }
}

/**
 * Maps each connection state to a localized message and a colour: primary for Connected, error for
 * Reconnecting and Failed, onSurface for the others.
 */
@Composable
private fun StatusBanner(state: ConnectionState, modifier: Modifier = Modifier) {
    // Used as an expression with no else, this when must cover every ConnectionState case. A new
    // case will not compile until it gets a message and colour here.
    val (text, color) = when (state) {
        is ConnectionState.Connected -> stringResource(
            R.string.status_connected_to,
            state.host,
            state.port
        ) to MaterialTheme.colorScheme.primary
        is ConnectionState.Reconnecting -> stringResource(
            R.string.status_reconnecting,
            state.attempt
        ) to MaterialTheme.colorScheme.error
        is ConnectionState.Connecting -> stringResource(R.string.status_connecting) to MaterialTheme.colorScheme.onSurface
        is ConnectionState.Disconnected -> stringResource(R.string.status_disconnected) to MaterialTheme.colorScheme.onSurface
        is ConnectionState.Failed -> stringResource(
            R.string.status_failed,
            state.message
        ) to MaterialTheme.colorScheme.error
    }
    Text(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.bodyMedium
    )
}
