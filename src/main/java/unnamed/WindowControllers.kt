package unnamed

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async as startAsync

/** Light or dark system bar icons; also starts async coroutine blocks. */
abstract class CompatBase {
    abstract fun setLightStatusBars(light: Boolean)

    abstract fun setLightNavigationBars(light: Boolean)

    companion object {
        // The block gets the new coroutine's own scope, so what it starts there belongs to the
        // Deferred.
        @JvmStatic
        fun <T> async(scope: CoroutineScope, context: CoroutineContext, block: suspend (CoroutineScope) -> T): Deferred<T> =
            scope.startAsync(context) { block(this) }
    }
}

/** API 35+: the insets controller's appearance flags. */
class Api35WindowController(private val window: Window) : CompatBase() {
    override fun setLightStatusBars(light: Boolean) =
        setAppearance(window, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light)

    override fun setLightNavigationBars(light: Boolean) =
        setAppearance(window, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light)
}

/** API 30-34: the appearance flags, and the older view flags as well. */
class Api30WindowController(private val window: Window) : CompatBase() {
    override fun setLightStatusBars(light: Boolean) {
        setUiFlag(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)
        setAppearance(window, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light)
    }

    override fun setLightNavigationBars(light: Boolean) {
        setUiFlag(window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light)
        setAppearance(window, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light)
    }
}

/** Before API 30: view flags only. */
class LegacyWindowController(private val window: Window) : CompatBase() {
    override fun setLightStatusBars(light: Boolean) = setUiFlag(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)

    override fun setLightNavigationBars(light: Boolean) = setUiFlag(window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light)
}

private fun setAppearance(window: Window, mask: Int, on: Boolean) {
    // The mask limits the change to one flag: with the status mask, on sets 8 under mask 8, off
    // sets 0 under mask 8. Without an insets controller nothing changes.
    window.insetsController?.setSystemBarsAppearance(if (on) mask else 0, mask)
}

@Suppress("DEPRECATION")
private fun setUiFlag(window: Window, flag: Int, on: Boolean) {
    val view = window.decorView
    // Only this flag changes: flags 0x2010 with LIGHT_STATUS_BAR (0x2000) turned off give 0x0010.
    view.systemUiVisibility = if (on) view.systemUiVisibility or flag else view.systemUiVisibility and flag.inv()
}

/** Lets the content draw behind the system bars (the root view pads itself, see [SystemBarsPadding]). */
object SystemBarsCompat {
    @JvmStatic
    fun applyApi35(window: Window) {
        // The content is laid out under the bars; SystemBarsPadding keeps it clear of them.
        window.setDecorFitsSystemWindows(false)
    }

    @JvmStatic
    @Suppress("DEPRECATION")
    fun applyApi30(window: Window) {
        // LAYOUT_STABLE is added to the existing flags, none of which are cleared.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.setDecorFitsSystemWindows(false)
    }
}

object WindowInsetsHelper {
    @JvmStatic
    fun setOnApplyInsetsListener(view: View, listener: View.OnApplyWindowInsetsListener) {
        // A view holds one such listener; this replaces any set before.
        view.setOnApplyWindowInsetsListener(listener)
    }
}

/** Pads the root view by the system bars, cutout and keyboard, so its background shows behind the bars. */
class SystemBarsPadding : View.OnApplyWindowInsetsListener {
    @Suppress("DEPRECATION")
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // API 30 and up read typed insets; older versions use the deprecated system-window insets.
        if (Build.VERSION.SDK_INT >= 30) {
            // The keyboard is included, so the padding lifts the content above it.
            val types = WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout() or WindowInsets.Type.ime()
            val bars = insets.getInsets(types)
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // CONSUMED: children get no insets, so nothing below pads a second time.
            return WindowInsets.CONSUMED
        }
        view.setPadding(
            insets.systemWindowInsetLeft,
            insets.systemWindowInsetTop,
            insets.systemWindowInsetRight,
            insets.systemWindowInsetBottom,
        )
        // Older versions consume the same insets, for the same reason.
        return insets.consumeSystemWindowInsets()
    }
}

/**
 * tempArray has no initial value: get() returns null until that thread sets its own array.
 */
object ColorUtils {
    /** Scratch space for colour conversions, one per thread. */
    @JvmField
    val tempArray = ThreadLocal<DoubleArray>()
}
