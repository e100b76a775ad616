/*
 * Shows the bundled privacy policy as a full-screen dialog: a background-coloured Surface holds a
 * column with a close button above a WebView that loads the local HTML page. The close button and
 * the dialog's own dismiss request (such as back press) both call the same onDismiss. The caller
 * therefore owns the visibility state and must stop composing this dialog when onDismiss runs.
 */
package net.welrabex.ariken.voice2text.ui

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import net.welrabex.ariken.voice2text.R

@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    // Turning off the platform default width lets the dialog span the whole window, and
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the column
    // below adds statusBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                // The button takes only its natural height; the WebView below has weight(1f), so
                // it fills all the remaining height.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.Start)
                ) {
                    Text(stringResource(R.string.privacy_policy_close))
                }
                // The policy is a bundled local page shown without JavaScript
                AndroidView(
                    factory = { context: Context ->
                        WebView(context).apply {
                            // Setting a plain WebViewClient makes links in the page load inside
                            // this WebView instead of being handed to another app.
                            webViewClient = WebViewClient()
                            settings.javaScriptEnabled = false
                            // This runs only in the factory, so the page loads once when the view
                            // is created, not on every recomposition.
                            loadUrl("file:///android_asset/privacy.html")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                )
            }
        }
    }
}
