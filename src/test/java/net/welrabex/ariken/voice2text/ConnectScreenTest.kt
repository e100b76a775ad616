package net.welrabex.ariken.voice2text

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ConnectScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Voice2TextApp>()
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before fun freshData() = runBlocking { app.settingsRepository.clearAllUserData() }

    @Test fun consentThenConnectByHand() {
        StandIn().use { standIn ->
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText(text(R.string.privacy_consent_title)).assertIsDisplayed()
                compose.onNodeWithText(text(R.string.privacy_consent_agree)).performClick()
                compose.onNodeWithText(text(R.string.connect_host_label)).performTextReplacement("127.0.0.1")
                compose.onNodeWithText(text(R.string.connect_port_label)).performTextReplacement("${standIn.port}")
                compose.onNodeWithText(text(R.string.connect_button)).performClick()
                val banner = text(R.string.status_connected_to, "127.0.0.1", standIn.port)
                compose.waitUntil(5_000) { compose.onAllNodesWithText(banner).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }
}
