package net.welrabex.ariken.voice2text

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import net.welrabex.ariken.voice2text.service.ConnectionService
import net.welrabex.ariken.voice2text.ui.Voice2TextViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Starts the app as a user does: MainActivity on fresh app data, optionally with a saved host. */
abstract class AppTest {
    /** Effects resume on the main thread, as on Android, not on the thread that woke them. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    protected val app = ApplicationProvider.getApplicationContext<Voice2TextApp>()
    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    @Before fun freshData() = runBlocking { app.settingsRepository.clearAllUserData() }

    /** Stores consent and a host as an earlier run of the app would have. */
    protected fun saved(host: String = "", port: Int = 47823, consent: Boolean = true) = runBlocking {
        app.settingsRepository.setPrivacyAccepted(consent)
        app.settingsRepository.update { it.copy(host = host, port = port) }
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    protected fun viewModel(scenario: ActivityScenario<MainActivity>): Voice2TextViewModel {
        lateinit var vm: Voice2TextViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[Voice2TextViewModel::class.java] }
        return vm
    }

    /** Runs the service that the app asked Android to start. */
    protected fun startedService(): ServiceController<ConnectionService> {
        val intent = shadowOf(app).nextStartedService
        while (shadowOf(app).nextStoppedService != null) Unit // stops before this one don't count
        assertEquals(ConnectionService::class.java.name, intent.component?.className)
        return Robolectric.buildService(ConnectionService::class.java, intent).create().startCommand(0, 1)
    }

    /** Waits (in real and in the main looper's time) until [condition] holds. */
    protected fun until(timeoutMs: Long = 5_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            condition()
        }

    protected fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the node with [text], scrolling to it where it lies in a scrolling column. */
    protected fun click(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()

    /** The text in the field labelled [label], or in the input screen's field. */
    protected fun fieldText(label: String? = null): String =
        compose.onNode(if (label == null) hasSetTextAction() else hasText(label)).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text

    protected fun connectByHand(host: String, port: Int) {
        compose.onNodeWithText(text(R.string.connect_host_label)).performTextReplacement(host)
        compose.onNodeWithText(text(R.string.connect_port_label)).performTextReplacement("$port")
        click(text(R.string.connect_button))
    }
}
