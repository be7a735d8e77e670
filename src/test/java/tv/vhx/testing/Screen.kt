package tv.vhx.testing

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.TestActivity

/** Runs the main looper until [condition] holds, for at most 30 seconds. */
fun awaitUntil(condition: () -> Boolean) {
    // The deadline uses the wall clock, because the looper's clock is advanced by hand below.
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // Advancing the looper runs posted work and timers, and the sleep gives background threads
        // real time to answer.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Runs the main looper until [value] gives something, for at most 30 seconds, and returns it. */
fun <T> awaitValue(value: () -> T?): T {
    var result: T? = null
    // Each round calls the function once and keeps the value it checked, so the returned value is
    // the one that passed.
    awaitUntil { value().also { result = it } != null }
    // Never null here, because the wait ends only on a non-null value.
    return result!!
}

/** Lets the debounced click listeners take the next tap. */
fun idleAfterTap() = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))

/** The shown view, not an edit field, whose text is [text]. */
fun View.withText(text: String): View? =
    if (this is TextView && this !is EditText && isShown && this.text.toString() == text) this
    else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }

/** Shows [fragment] alone in a new TestActivity, and gives it back. */
fun <F : Fragment> showInTestActivity(fragment: F): F {
    // setup() takes the activity through create, start and resume, and commitNow attaches the
    // fragment's view before this returns.
    val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}
