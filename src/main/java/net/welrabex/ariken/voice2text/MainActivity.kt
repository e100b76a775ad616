/*
 * Sets up the Compose UI inside the app theme. Each time the activity becomes visible, it asks the
 * connection service to sync, but only if the user has already accepted the privacy terms.
 */
package net.welrabex.ariken.voice2text

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.welrabex.ariken.voice2text.service.ConnectionService
import net.welrabex.ariken.voice2text.ui.theme.Voice2TextTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            Voice2TextTheme {
                AppRoot()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The coroutine is tied to the activity lifecycle, and first() reads only the current
        // stored consent. A later change to consent does not start another sync until the next
        // onStart.
        lifecycleScope.launch {
            val accepted = (application as Voice2TextApp).settingsRepository.privacyAccepted.first()
            if (accepted) ConnectionService.sync(applicationContext)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    companion object {
        const val EXTRA_OPEN_INPUT = "net.welrabex.ariken.voice2text.EXTRA_OPEN_INPUT"
    }
}
