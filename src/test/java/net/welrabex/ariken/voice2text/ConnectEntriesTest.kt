/*
 * Exercises the connect screen's secondary entries through the real UI: saving the feedback QR on
 * long press, including a refused MediaStore insert, the privacy policy WebView, copying the
 * download address, and the two-step data deletion. Each test first stores consent through saved()
 * so no consent dialog gets in the way. Results are checked through Robolectric shadows of toasts,
 * the content resolver, the clipboard and window views, and through the settings repository.
 */
package net.welrabex.ariken.voice2text

import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ConnectEntriesTest : AppTest() {
    /** A media store that takes no images. */
    class RefusingMediaStore : ContentProvider() {
        /**
         * The provider returns null from insert, so the saver returns false and the failure toast
         * is shown.
         */
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Opens the feedback dialog, then holds the press for one second of main-looper time before
     * releasing, which exceeds the long-press timeout.
     */
    private fun longPressQr() {
        click(text(R.string.contact_feedback_action))
        val qr = compose.onNodeWithContentDescription(text(R.string.contact_feedback_qr_desc))
        qr.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        qr.performTouchInput { up() }
    }

    @Test fun longPressSavesTheQrToTheGallery() {
        saved()
        launch().use {
            longPressQr()
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(text(R.string.contact_feedback_save_success), ShadowToast.getTextOfLatestToast())
            // single() also checks that exactly one insert reached the resolver.
            val saved = shadowOf(app.contentResolver).insertStatements.single()
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
            assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        }
    }

    @Test fun aFailedSaveSaysSo() {
        // Registered before launch, so the saver's insert reaches this provider instead of the
        // default one.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, RefusingMediaStore())
        saved()
        launch().use {
            longPressQr()
            until { ShadowToast.getTextOfLatestToast() == text(R.string.contact_feedback_save_failed) }
        }
    }

    private fun webViews(): List<WebView> {
        // Recursively flattens a view and all its descendants.
        fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
        // Lists the root views of every window, including dialog windows, so a WebView inside a
        // dialog is found.
        return WindowManagerGlobal.getInstance().windowViews.flatMap { it.all() }.filterIsInstance<WebView>()
    }

    @Test fun privacyPolicyPageLoadsAndCloses() {
        saved()
        launch().use {
            click(text(R.string.privacy_policy_entry))
            until { webViews().isNotEmpty() }
            assertEquals("file:///android_asset/privacy.html", shadowOf(webViews().single()).lastLoadedUrl)
            // Checks that the bundled page exists and has a heading, not just that a URL was
            // loaded.
            assertTrue(app.assets.open("privacy.html").reader().readText().contains("<h1>"))
            click(text(R.string.privacy_policy_close))
            until { webViews().isEmpty() }
        }
    }

    @Test fun copyPutsTheDownloadAddressOnTheClipboard() {
        saved()
        launch().use {
            click(text(R.string.connect_desktop_download_copy))
            // Read straight after the click with no waiting: the copy and the toast happen inside
            // the click handler.
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(text(R.string.connect_desktop_download_url), clip.getItemAt(0).text.toString())
            assertEquals(text(R.string.connect_desktop_download_copied), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun deletingTheDataAsksFirstThenClearsItAndAsksForConsent() {
        // Binding to port 0 takes a free port, and closing it at once leaves a port that likely
        // refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        saved("127.0.0.1", closedPort)
        val repo = app.settingsRepository
        launch().use {
            // Waits until discovery settles, so the later assertions do not race with it.
            until { shows(text(R.string.discovery_none_found)) }
            click(text(R.string.account_deletion_entry))
            click(text(R.string.account_deletion_cancel))
            until { !shows(text(R.string.account_deletion_confirm_body)) }
            // Cancelling must leave the saved host and the single history entry untouched.
            assertEquals("127.0.0.1", runBlocking { repo.settings.first() }.host)
            assertEquals(1, runBlocking { repo.connectionHistory.first() }.size)

            click(text(R.string.account_deletion_entry))
            click(text(R.string.account_deletion_confirm))
            // The consent dialog coming back shows that consent was revoked along with the data.
            until { shows(text(R.string.privacy_consent_title)) }
            assertEquals("", runBlocking { repo.settings.first() }.host)
            assertTrue(runBlocking { repo.connectionHistory.first() }.isEmpty())
        }
    }
}
