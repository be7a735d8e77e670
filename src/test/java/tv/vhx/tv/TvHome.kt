package tv.vhx.tv

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import tv.vhx.tv.home.TvHomeActivity

/** Starts TvHomeActivity from the Leanback launcher's intent, out of touch mode as on a TV. */
fun openTvHome(): TvHomeActivity {
    // Leaving touch mode before the activity starts lets views take focus the way the D-pad gives
    // it on a TV.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    val context = RuntimeEnvironment.getApplication()
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
    // This fails if the manifest declares no Leanback launcher activity in this package.
    val activity = context.packageManager.resolveActivity(launch, 0)!!.activityInfo
    // The intent names the resolved component, as the launcher's own intent would.
    return Robolectric.buildActivity(TvHomeActivity::class.java, launch.setClassName(activity.packageName, activity.name)).setup().get()
}

/** Presses the remote's key [keyCode] on [this] activity's window, as the start does: an arrow no view takes moves the focus. */
fun Activity.press(keyCode: Int) = SystemClock.uptimeMillis().let { time ->
    val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
        // Both events share one down time so they form a single press, and they come from the
        // D-pad source.
        window.decorView.dispatchKeyEvent(KeyEvent(time, SystemClock.uptimeMillis(), it, keyCode, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD))
    }.any { it }
    // Only left and right fall back to a focus search, and any other unhandled key does nothing.
    val direction = mapOf(KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[keyCode]
    if (!handled && direction != null) window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
}
