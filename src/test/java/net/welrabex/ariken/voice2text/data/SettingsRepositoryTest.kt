/*
 * Checks two rules SettingsRepository enforces on write: how connection history is kept and how
 * icon opacity is clamped.
 */
package net.welrabex.ariken.voice2text.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.welrabex.ariken.voice2text.Voice2TextApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRepositoryTest {
    private val repo = ApplicationProvider.getApplicationContext<Voice2TextApp>().settingsRepository

    @Test fun historyKeepsTheFiveNewestDistinctValidPairs() = runBlocking {
        repo.clearAllUserData()
        (1..6).forEach { repo.pushConnectionHistory("10.0.0.$it", 47823) }
        repo.pushConnectionHistory(" 10.0.0.4 ", 47823)
        repo.pushConnectionHistory("  ", 47823)
        repo.pushConnectionHistory("10.0.0.9", 80)
        assertEquals(
            listOf("10.0.0.4", "10.0.0.6", "10.0.0.5", "10.0.0.3", "10.0.0.2"),
            repo.connectionHistory.first().map { it.host },
        )
    }

    @Test fun iconAlphaIsKeptWithin5And100() = runBlocking {
        // A value of 0 is raised to 5, and 150 is lowered to 100.
        repo.update { it.copy(floatingIconAlphaPercent = 0) }
        assertEquals(5, repo.settings.first().floatingIconAlphaPercent)
        repo.update { it.copy(floatingIconAlphaPercent = 150) }
        assertEquals(100, repo.settings.first().floatingIconAlphaPercent)
    }
}
