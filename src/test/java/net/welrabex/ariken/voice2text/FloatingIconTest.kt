/*
 * Exercises the floating icon that the connection service adds as an overlay window. Settings turn
 * the icon on and set its opacity, usage-stats events and system-dialog broadcasts decide when it
 * shows, dragging moves and saves it, and a tap opens the app. The first test grants the overlay
 * and usage-stats permissions and registers a fake launcher before launching. It then reads the
 * icon's view and layout params from the service's shadow window manager. The second test leaves
 * overlay permission off and checks that the settings screen sends the user to the system setting.
 */
package net.welrabex.ariken.voice2text

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(AndroidJUnit4::class)
class FloatingIconTest : AppTest() {
    private fun openSettings(standIn: StandIn) {
        until { shows(text(R.string.status_connected_to, "127.0.0.1", standIn.port)) }
        click("⚙")
        until { shows(text(R.string.input_floating_settings)) }
    }

    /**
     * Records an ACTIVITY_RESUMED usage event for pkg at time at, as if that app had come to the
     * front.
     */
    private fun foreground(pkg: String, at: Long) =
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, at, UsageEvents.Event.ACTIVITY_RESUMED)

    /**
     * Builds a MotionEvent with zero down and event times and no meta state, and dispatches it
     * straight to the view.
     */
    private fun View.touch(action: Int, x: Float, y: Float) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test fun iconFloatsOverTheLauncherDragsAndOpensTheApp() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Registers test.launcher as the HOME activity, so its resume events can be told apart
        // from those of any other app.
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "test.launcher"; name = "Home" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        StandIn().use { standIn ->
            saved("127.0.0.1", standIn.port)
            launch().use {
                openSettings(standIn)
                compose.onNode(isToggleable()).performClick()
                // Setting progress 40 on the slider is what later shows up as
                // floatingIconAlphaPercent 40 and as a window alpha of 0.4.
                compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                    .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
                click(text(R.string.input_floating_settings_ok))
                until { runBlocking { app.settingsRepository.settings.first() }.floatingIconAlphaPercent == 40 }

                val service = startedService()
                val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(WindowManager::class.java))
                // singleOrNull gives null both when no icon window exists and when more than one
                // does, so duplicates also fail the checks.
                fun icon() = windows.views.singleOrNull { it.id == R.id.floating_icon_image }
                until { icon() != null }
                val view = icon()!!
                assertEquals(0.4f, (view.layoutParams as WindowManager.LayoutParams).alpha)

                foreground("test.launcher", System.currentTimeMillis())
                until { view.visibility == View.VISIBLE }
                // One millisecond later keeps this event strictly the newest, so the other package
                // counts as the foreground app.
                foreground("test.other", System.currentTimeMillis() + 1)
                until { view.visibility == View.GONE }
                // The HOME key shows it at once; the recent-apps switch hides it.
                fun systemDialogs(reason: String) =
                    app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason))
                systemDialogs("homekey")
                until { view.visibility == View.VISIBLE }
                systemDialogs("recentapps")
                until { view.visibility == View.GONE }

                val params = view.layoutParams as WindowManager.LayoutParams
                // Expected position: the drag goes from (10,10) to (110,70), so the icon should
                // move by (100,60) from where it sat.
                val (x, y) = params.x + 100 to params.y + 60
                view.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
                view.touch(MotionEvent.ACTION_MOVE, 110f, 70f)
                view.touch(MotionEvent.ACTION_UP, 110f, 70f)
                until { runBlocking { app.settingsRepository.settings.first() }.let { it.floatingIconX == x && it.floatingIconY == y } }

                // Down and up at the same point with no move is a tap, which must start
                // MainActivity with EXTRA_OPEN_INPUT set.
                view.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
                view.touch(MotionEvent.ACTION_UP, 10f, 10f)
                val opened = shadowOf(service.get()).nextStartedActivity
                assertEquals(MainActivity::class.java.name, opened.component?.className)
                assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_OPEN_INPUT, false))

                click("⚙")
                compose.onNode(isToggleable()).performClick()
                // Toggling off removes the icon window; toggling on again must bring it back at
                // the dragged position saved above.
                until { icon() == null }
                compose.onNode(isToggleable()).performClick()
                until { icon() != null }
                val placed = icon()!!.layoutParams as WindowManager.LayoutParams
                assertEquals(x to y, placed.x to placed.y)
            }
        }
    }

    @Test fun withoutOverlayPermissionTheDialogSendsToTheSetting() {
        ShadowSettings.setCanDrawOverlays(false)
        StandIn().use { standIn ->
            saved("127.0.0.1", standIn.port)
            launch().use {
                openSettings(standIn)
                click(text(R.string.floating_icon_open_system_settings))
                // Asserted without until, so the permission text must already be on screen right
                // after the click.
                assertTrue(shows(text(R.string.floating_icon_permission_required)))
                val opened = shadowOf(app).nextStartedActivity
                assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
                // The intent targets this app's own entry through a package: URI.
                assertEquals(Uri.parse("package:${app.packageName}"), opened.data)
            }
        }
    }
}
