/*
 * Manages a draggable floating icon shown in an application-overlay window. ensure inflates and
 * attaches the view once, and later calls only reapply settings. setVisible shows or hides the
 * icon, and remove detaches it. A touch listener separates taps from drags using a 10 dp slop,
 * moves the window during a drag, and saves the final position to settings in the background.
 * setVisible and applySettings do nothing until ensure has attached a view.
 */
package net.welrabex.ariken.voice2text.service

import android.content.Context
import android.graphics.PixelFormat
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.welrabex.ariken.voice2text.R
import net.welrabex.ariken.voice2text.Voice2TextApp
import net.welrabex.ariken.voice2text.data.ConnectionSettings
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MAX_FLOAT_ALPHA_PERCENT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.MIN_FLOAT_ALPHA_PERCENT
import net.welrabex.ariken.voice2text.data.ConnectionSettings.Companion.UNSET_FLOAT_ICON_POS

class FloatingOverlayController(
    private val context: Context,
    private val onTap: () -> Unit
) {
    private val app = context.applicationContext as Voice2TextApp
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var overlay: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    private var visible = false

    /**
     * The touch listener sets this, and applySettings reads it; while it is true, stored
     * coordinates are not applied, so a settings update cannot fight the finger.
     */
    @Volatile
    private var dragInProgress = false

    fun ensure(settings: ConnectionSettings) {
        if (overlay != null) {
            applySettings(settings)
            return
        }
        // The 56 dp size only places the default position; at density 2.0 it is 112 px, and the
        // slop is 20 px.
        val sizePx = (56 * context.resources.displayMetrics.density).toInt()
        val touchSlopPx = 10f * context.resources.displayMetrics.density
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.floating_icon, null)

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }

        val initial = initialPosition(settings, sizePx)
        params.x = initial.first
        params.y = initial.second
        params.alpha = alphaFromPercent(settings.floatingIconAlphaPercent)

        // The view starts hidden and the window starts with FLAG_NOT_TOUCHABLE, matching visible =
        // false; setVisible changes both together.
        view.visibility = View.GONE

        // These per-gesture values are captured by the listener and reset on every ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var paramX = 0
        var paramY = 0
        var moved = false

        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    dragInProgress = false
                    downX = event.rawX
                    downY = event.rawY
                    // The window origin at press time is kept so each move is applied relative to
                    // the press, not to the previous move.
                    paramX = params.x
                    paramY = params.y
                    moved = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // Once the finger moves past the slop, the gesture stays a drag until release;
                    // dx 15 and dy 20 give 25 px, above a 20 px slop.
                    if (sqrt(dx * dx + dy * dy) > touchSlopPx) {
                        moved = true
                        dragInProgress = true
                    }
                    if (moved) {
                        params.x = paramX + dx.toInt()
                        params.y = paramY + dy.toInt()
                        try {
                            windowManager.updateViewLayout(view, params)
                        } catch (_: Exception) {
                        }
                    }
                    true
                }
                // A moved gesture saves its position, even when cancelled; an unmoved one calls
                // onTap only on ACTION_UP, so an unmoved cancel does nothing.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    dragInProgress = false
                    if (moved) {
                        persistPosition(params.x, params.y)
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        onTap()
                    }
                    true
                }
                else -> false
            }
        }

        // The fields are assigned only after addView succeeds; if it throws, overlay stays null
        // and the next ensure tries again.
        try {
            windowManager.addView(view, params)
            overlay = view
            layoutParams = params
            visible = false
        } catch (_: Exception) {
        }
    }

    fun applySettings(settings: ConnectionSettings) {
        val params = layoutParams ?: return
        params.alpha = alphaFromPercent(settings.floatingIconAlphaPercent)
        // The stored position is skipped during a drag, or when either coordinate is still unset.
        if (!dragInProgress && settings.floatingIconX != UNSET_FLOAT_ICON_POS &&
            settings.floatingIconY != UNSET_FLOAT_ICON_POS) {
            params.x = settings.floatingIconX
            params.y = settings.floatingIconY
        }
        try {
            windowManager.updateViewLayout(overlay ?: return, params)
        } catch (_: Exception) {
        }
    }

    fun setVisible(show: Boolean) {
        // Repeating the current state returns early, so no redundant layout update is made.
        if (show == visible) return
        val view = overlay ?: return
        val params = layoutParams ?: return
        visible = show
        view.visibility = if (show) View.VISIBLE else View.GONE
        // Toggle FLAG_NOT_TOUCHABLE so a hidden icon never swallows taps
        params.flags = if (show) {
            params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        } else {
            params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
        try {
            windowManager.updateViewLayout(view, params)
        } catch (_: Exception) {
        }
    }

    fun remove() {
        val view = overlay ?: return
        try {
            windowManager.removeView(view)
        } catch (_: Exception) {
        }
        // State is cleared even if removeView threw, so a later ensure builds a fresh view.
        overlay = null
        layoutParams = null
        visible = false
    }

    private fun initialPosition(s: ConnectionSettings, sizePx: Int): Pair<Int, Int> {
        if (s.floatingIconX != UNSET_FLOAT_ICON_POS && s.floatingIconY != UNSET_FLOAT_ICON_POS) {
            return s.floatingIconX to s.floatingIconY
        }
        val metrics: DisplayMetrics = context.resources.displayMetrics
        val margin = (16 * metrics.density).toInt()
        // The default sits at the right edge, a third of the way down; at 1080x2400 and density
        // 2.75, the size is 154 and the margin 44, giving x 882 and y 800.
        val x = metrics.widthPixels - sizePx - margin
        val y = (metrics.heightPixels / 3).coerceAtLeast(margin)
        return x to y
    }

    private fun alphaFromPercent(percent: Int): Float =
        percent.coerceIn(MIN_FLOAT_ALPHA_PERCENT, MAX_FLOAT_ALPHA_PERCENT) / 100f

    private fun persistPosition(x: Int, y: Int) {
        // The write runs on the app scope with Dispatchers.IO, so the touch handler returns
        // without waiting for storage.
        app.appScope.launch(Dispatchers.IO) {
            app.settingsRepository.update { it.copy(floatingIconX = x, floatingIconY = y) }
        }
    }
}
