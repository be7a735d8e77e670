/*
 * Runs the app interactively under Robolectric. main starts the API server from stub data, passes
 * its address through a system property and runs one JUnit session class chosen by the first
 * argument, phone or tv. The session's single test builds a Host, which fakes a validated Wi-Fi
 * network and an in-app-purchase tester service, launches the launcher activity, then reads
 * commands from standard input line by line. After each command Host runs the main looper and
 * background threads for a second, starts the activities and services the app asked for, prints
 * the texts of the shown windows and saves screen.png.
 */
package tv.vhx.start

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.FocusFinder
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.test.platform.app.InstrumentationRegistry
import apiserver.ApiServer
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.nio.file.Paths
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUiAutomation
import tv.vhx.VHXApplication

/**
 * The start: `tools/start.sh phone|tv`. Runs the API stand-in on a free port of 127.0.0.1, then the app under
 * Robolectric from its launcher intent, driven by commands on standard input (see the README).
 */
object Start {
    /**
     * The system property that carries the server's base URL from main into the Robolectric
     * session, which reads the same system properties.
     */
    const val BASE_URL = "start.baseUrl"

    @JvmStatic
    fun main(args: Array<String>) {
        // A missing or unknown argument prints the usage and exits with code 2.
        val session = when (args.firstOrNull()) {
            "phone" -> PhoneSession::class.java
            "tv" -> TvSession::class.java
            else -> {
                System.err.println("usage: tools/start.sh phone|tv")
                exitProcess(2)
            }
        }
        // Standard output carries the screens; what the app and its libraries print goes to standard error
        System.setOut(System.err)
        // Port 0 lets the server take a free port, read back with port().
        val server = ApiServer.start(0, Paths.get("stubs/api-server/data.json"))
        System.setProperty(BASE_URL, "http://127.0.0.1:${server.port()}")
        val result = try {
            // Running the session class through JUnitCore lets Robolectric set up its environment;
            // the server is stopped even if the run throws.
            JUnitCore().run(session)
        } finally {
            server.stop()
        }
        // Failure traces go to standard error, then the process exits with 0 on success or 1 on
        // failure.
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics make views draw real pixels, which the screenshots need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class Session(private val launcherCategory: String) {
    @Test
    fun run() = Host(launcherCategory).run()
}

/**
 * A 411 by 891 dp screen, started from the launcher category.
 */
@Config(qualifiers = "w411dp-h891dp")
class PhoneSession : Session(Intent.CATEGORY_LAUNCHER)

/**
 * A 960 by 540 dp television screen, started from the leanback launcher category.
 */
@Config(qualifiers = "w960dp-h540dp-television")
class TvSession : Session(Intent.CATEGORY_LEANBACK_LAUNCHER)

/** The device around the app: its activity stack, touch, keys and screen. */
class Host(private val launcherCategory: String) {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity stack, bottom first; the last entry is the one in front.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * Started services by class name, so a repeated start reuses the same instance.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Counts service starts, so each startCommand gets a new start id.
     */
    private var serviceStarts = 0
    /**
     * For each activity started for a result: the activity that asked and the intent it used, so
     * the result can be returned when it finishes.
     */
    private val resultTo = mutableMapOf<Activity, Pair<Activity, Intent>>()
    /**
     * The last toast printed, compared by identity so each toast prints once.
     */
    private var lastToast: Any? = null
    /**
     * The process's real standard output with autoflush, unaffected by main sending System.out to
     * standard error, so only screens reach it.
     */
    private val screen = PrintStream(FileOutputStream(FileDescriptor.out), true)

    /**
     * A printed line with its position on screen; lines are sorted top first, then left.
     */
    private class Line(val top: Int, val left: Int, val text: String)

    fun run() {
        VHXApplication.preferences.baseUrl = System.getProperty(Start.BASE_URL)
        // A phone on Wi-Fi: the active network is a connected Wi-Fi, unmetered and validated (what the downloader waits for)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        // A copy of the active network's capabilities, which takes effect only when set back
        // below.
        val wifi = NetworkCapabilities(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .forEach { shadowOf(wifi).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // A store tester's device: a debug build and the sandbox property put the Amazon IAP SDK in sandbox mode, where it
        // asks the App Tester's command service (the stand-in in stubs/appstore) instead of the store
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        ShadowSystemProperties.override("debug.amazon.sandboxmode", "debug")
        val tester = ComponentName("com.amazon.sdktestclient", "com.amazon.sdktestclient.command.CommandBroker")
        // Registers the tester's command broker with an intent filter for these actions, so
        // intents naming them resolve to it.
        shadowOf(app.packageManager).addServiceIfNotPresent(tester)
        shadowOf(app.packageManager).addIntentFilterForService(tester, IntentFilter().apply {
            listOf("appUserId", "itemData", "purchase", "purchaseUpdates", "purchaseFulfilled").forEach { addAction("com.amazon.testclient.iap.$it") }
        })
        // Launches the way a home screen does: a MAIN intent with the session's launcher category,
        // limited to this package.
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(launcherCategory).setPackage(app.packageName))
        // Lets the launch settle before the first screen is printed.
        settle(SETTLE_MILLIS)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input ends the session, as quit does.
            val line = input.readLine()?.trim() ?: break
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) continue
            screen.println("> $line")
            // Splits into at most three parts, so typed text may hold spaces. For example, "type
            // comment_box_input Hello there" gives type, comment_box_input and "Hello there".
            val words = line.split(Regex("\\s+"), limit = 3)
            try {
                // tap and swipe take the whole rest of the line as the target, so a target may
                // contain spaces, and swipe's last word is the direction; type with no text clears
                // the field.
                when (words[0]) {
                    "tap" -> tap(line.substringAfter(' ').trim())
                    "type" -> type(words[1], words.getOrElse(2) { "" })
                    "swipe" -> line.substringAfter(' ').trim().let { swipe(it.substringBeforeLast(' ').trim(), it.substringAfterLast(' ')) }
                    "back" -> key("BACK")
                    "key" -> key(words[1])
                    "wait" -> settle(words[1].toLong())
                    "shot" -> screenshot(File(words[1]))
                    "quit" -> return
                    else -> screen.println("! unknown command; use tap, type, swipe, back, key, wait, shot, quit")
                }
            } catch (e: Exception) {
                // A failing command prints its message, and the session goes on.
                screen.println("! ${e.message ?: e}")
            }
            // Every command, even a failed one, is followed by a second of settling and a fresh
            // screen.
            settle(SETTLE_MILLIS)
            show()
        }
    }

    /**
     * An intent resolving outside this package is reported and not started. Otherwise the previous
     * front activity is paused and stopped, and the new one is built and set up from a copy of the
     * intent naming the resolved class.
     */
    private fun startActivity(intent: Intent): Activity? {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            screen.println("(leaves the app: ${intent.toUri(0)})")
            return null
        }
        // Closes the stack front first when the intent asks to clear the task.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) activities.reversed().forEach { it.close() }
        // Drops activities already destroyed, such as those just closed.
        activities.removeAll { it.get().isDestroyed }
        activities.lastOrNull()?.pause()?.stop()
        // Loaded with Host's own class loader, so it is the same class the running app uses.
        val type = Class.forName(info.name, true, javaClass.classLoader).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(type, Intent(intent).setClassName(info.packageName, info.name)).setup()
        return activities.last().get()
    }

    /** Hands a started service its intent, creating the service the first time. */
    private fun startService(intent: Intent) {
        // An intent that resolves to no service is ignored.
        val name = app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: return
        val type = Class.forName(name, true, javaClass.classLoader).asSubclass(Service::class.java)
        // The first start of a service creates it. Start ids count every start: the first start of
        // any service gets 1, the next start of any service gets 2.
        services.getOrPut(name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++serviceStarts)
    }

    /**
     * Starts the activities and services the app asked for and closes the finished activities, handing the result of one
     * started for a result to the activity that started it, as the system would.
     */
    private fun followActivities() {
        // Started services are handled before activities; each queue is read until empty.
        while (true) startService(shadowOf(app).nextStartedService ?: break)
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // The caller is the front activity before the new one is pushed.
            val caller = activities.lastOrNull()?.get()
            // Robolectric lists each start twice, in step: this list tells its request code (-1: no result asked)
            val requestCode = caller?.let { shadowOf(it).nextStartedActivityForResult?.requestCode } ?: -1
            // Only a start that asked for a result, with a code of 0 or more, is remembered, keyed
            // by the new activity.
            startActivity(intent)?.let { if (requestCode >= 0) resultTo[it] = caller!! to intent }
        }
        // The front is remembered so the activity below is resumed only if closing changed the
        // front.
        val top = activities.lastOrNull()
        // Each finishing activity is closed. If it was started for a result, its result code and
        // data are delivered to its caller through receiveResult.
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { finished ->
            finished.close()
            val (caller, intent) = resultTo.remove(finished.get()) ?: return@forEach
            shadowOf(caller).receiveResult(intent, shadowOf(finished.get()).resultCode, shadowOf(finished.get()).resultIntent)
        }
        activities.removeAll { it.get().isDestroyed }
        // A new front activity is brought back through restart, start and resume, as when
        // returning from another activity.
        if (activities.isNotEmpty() && activities.last() != top) activities.last().restart().start().resume()
    }

    /** Runs the main looper for [millis], in steps, while other threads (and the stand-in) answer. */
    private fun settle(millis: Long) {
        // Always at least one step: settle(20) still runs one 50 ms step, while settle(1000) runs
        // 20 steps.
        repeat((millis / STEP_MILLIS).toInt().coerceAtLeast(1)) {
            // Advances the looper clock 50 ms, handles starts and finishes, then sleeps 50 ms of
            // real time so other threads and the server can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS))
            followActivities()
            Thread.sleep(STEP_MILLIS)
        }
    }

    /**
     * Keeps the shown windows from the front activity's window upward, dropping those beneath it.
     * If that window is not found, indexOfLast gives -1, which is coerced to 0, and all shown
     * windows remain.
     */
    private fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        .let { roots -> roots.drop(roots.indexOfLast { it == activities.lastOrNull()?.get()?.window?.decorView }.coerceAtLeast(0)) }

    /**
     * The resource entry name of the view's id, or null when it has no id or the id has no
     * resource name.
     */
    private fun View.idName(): String? = if (id == View.NO_ID) null else runCatching { resources.getResourceEntryName(id) }.getOrNull()

    /**
     * The visible rectangle in the root's coordinates, or null when the view is not shown or is
     * fully clipped.
     */
    private fun View.visibleRect(): Rect? = Rect().takeIf { isShown && getGlobalVisibleRect(it) }

    /** The view drawn on top at ([x], [y]): the deepest shown one, later children first; bare containers let it through. */
    private fun View.topmostAt(x: Int, y: Int): View? {
        if (visibleRect()?.contains(x, y) != true) return null
        // Children are tried last first, since the last child draws on top, and the first hit
        // wins.
        if (this is ViewGroup) children.toList().asReversed().forEach { child -> child.topmostAt(x, y)?.let { return it } }
        // A container with no background that is not clickable lets the point through, returning
        // null.
        return takeIf { it !is ViewGroup || it.background != null || it.isClickable }
    }

    /**
     * True when the view found at its visible centre is this view or one of its descendants, so
     * nothing covers its middle.
     */
    private fun View.isOnTop(): Boolean {
        val rect = visibleRect() ?: return false
        var hit: View? = rootView.topmostAt(rect.centerX(), rect.centerY())
        while (hit != null && hit != this) hit = hit.parent as? View
        return hit == this
    }

    /**
     * A text view's non-blank text, else an edit text's hint in parentheses, else null.
     */
    private fun View.label(): String? = (this as? TextView)?.let { view ->
        view.text?.toString()?.takeIf { it.isNotBlank() } ?: (view as? EditText)?.hint?.let { "($it)" }
    }

    /** Adds the shown texts under [view]; [inherited] is the id of a clickable parent. Returns whether it was printed. */
    private fun collect(view: View, inherited: String?, lines: MutableList<Line>): Boolean {
        val rect = view.visibleRect() ?: return false
        // Only clickable views and edit texts show their own id; other views pass on a clickable
        // parent's id.
        val own = if (view.isClickable || view is EditText) view.idName() else null
        val id = own ?: inherited
        val mark = when {
            id == null -> ""
            view is EditText -> "  [$id, editable]"
            else -> "  [$id]"
        }
        val text = view.label()
        // Text views and leaves become one line if nothing covers them; a leaf without text prints
        // only an id of its own.
        if (text != null || view !is ViewGroup) {
            if (!view.isOnTop()) return false
            if (text == null) own?.let { lines += Line(rect.top, rect.left, "  [$it]") }
            else lines += Line(rect.top, rect.left, text.replace('\n', ' ') + mark)
            // True only when the text carried an inherited id, telling the clickable parent its id
            // has been shown.
            return text != null && own == null && id != null
        }
        var printed = false
        // After one child prints the id, later children get none, so a clickable row shows it
        // once. For example, a clickable row holding two texts prints its id after the first text
        // only.
        view.children.forEach { if (collect(it, id.takeUnless { printed }, lines)) printed = true }
        // A container without an id of its own passes up whether a child printed the inherited id.
        if (own == null) return printed
        // A clickable container whose id no child printed gets a line of its own, if its middle is
        // not covered.
        if (!printed && view.isOnTop()) lines += Line(rect.top, rect.left, "  [$own]")
        return false
    }

    /**
     * Prints a new toast, then each window's lines in screen order and a blank line, and saves
     * screen.png.
     */
    private fun show() {
        val toast = ShadowToast.getLatestToast()
        // Compared by identity, so a toast is not printed again after later commands.
        if (toast != null && toast !== lastToast) screen.println("(toast) ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        val windows = windows()
        if (windows.isEmpty()) screen.println("(no window is shown)")
        windows.forEachIndexed { index, window ->
            if (index > 0) screen.println("--- window above ---")
            val lines = mutableListOf<Line>()
            collect(window, null, lines)
            // Sorted by top, then left, so the lines read like the screen.
            lines.sortedWith(compareBy({ it.top }, { it.left })).forEach { screen.println(it.text) }
        }
        screen.println()
        screenshot(File("screen.png"))
    }

    /**
     * Looks among uncovered shown views, front window first, for the target. It tries the id name,
     * then an edit text's hint, then the exact text of another text view, then that text ignoring
     * case.
     */
    private fun find(target: String): View? {
        fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())
        // asReversed puts the front window first, so a dialog's view wins over one beneath it.
        val shown = windows().asReversed().asSequence().flatMap { it.all() }.filter { it.isOnTop() }.toList()
        return shown.firstOrNull { it.idName() == target }
            ?: shown.firstOrNull { (it as? EditText)?.hint?.toString()?.trim() == target }
            ?: shown.firstOrNull { it !is EditText && (it as? TextView)?.text?.toString()?.trim() == target }
            ?: shown.firstOrNull { it !is EditText && (it as? TextView)?.text?.toString()?.trim().equals(target, ignoreCase = true) }
    }

    private fun tap(target: String) = touch(target, 0, 0)

    private fun swipe(target: String, direction: String) {
        // Maps the word to the finger's direction; for example "up" gives (0, -1).
        val (dx, dy) = SWIPES[direction] ?: error("swipe which way? left, right, up or down")
        touch(target, dx, dy)
    }

    /**
     * A finger on [target]: down at its middle and up, or for a swipe ([dx], [dy] the way the finger goes) a drag across
     * four fifths of the list around it that scrolls that way (the view itself when none does), in steps.
     */
    private fun touch(target: String, dx: Int, dy: Int) {
        val named = find(target) ?: error("nothing named \"$target\" is shown")
        // For a swipe, takes the named view or its nearest ancestor that can scroll to reveal what
        // the drag brings in; a drag up needs canScrollVertically(1). A tap keeps the named view.
        val view = generateSequence(named) { it.parent as? View }
            .firstOrNull { dx != 0 && it.canScrollHorizontally(-dx) || dy != 0 && it.canScrollVertically(-dy) } ?: named
        val rect = view.visibleRect()!!
        // Adds the root view's screen offset to the visible rectangle, which is relative to that
        // root.
        val origin = IntArray(2).also { view.rootView.getLocationOnScreen(it) }
        val steps = if (dx == 0 && dy == 0) 0 else SWIPE_STEPS
        // Touch mode is on, as a finger sets it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val downTime = SystemClock.uptimeMillis()
        (listOf(MotionEvent.ACTION_DOWN) + List(steps) { MotionEvent.ACTION_MOVE } + MotionEvent.ACTION_UP).forEachIndexed { step, action ->
            val part = if (steps == 0) 0f else minOf(step, steps) * 0.8f / steps - 0.4f
            val x = origin[0] + rect.centerX() + dx * part * rect.width()
            val y = origin[1] + rect.centerY() + dy * part * rect.height()
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            event.source = InputDevice.SOURCE_TOUCHSCREEN
            ShadowUiAutomation.injectInputEvent(event)
            // Moves are 16 ms of looper time apart, and the down and up 50 ms, so each is
            // processed before the next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (action == MotionEvent.ACTION_MOVE) 16 else 50))
        }
    }

    private fun type(id: String, text: String) {
        // Only a shown EditText can be typed into, and the cursor is put at the end of the new
        // text.
        val field = find(id) as? EditText ?: error("no editable view \"$id\" is shown")
        field.requestFocus()
        field.setText(text)
        field.setSelection(field.length())
    }

    private fun key(name: String) {
        // Takes names with or without the KEYCODE_ prefix, such as DPAD_DOWN or KEYCODE_BACK; an
        // unknown name throws and is printed as an error.
        val code = KeyEvent::class.java.getField("KEYCODE_" + name.removePrefix("KEYCODE_")).getInt(null)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Keys go to the frontmost window that can take focus, skipping windows flagged not
        // focusable.
        val window = windows().last { (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 }
        // As on a device, a key takes the window it goes to out of touch mode: where no view has the focus, one takes it
        (window.parent as? ViewRootImpl)?.touchModeChanged(false)
        val time = SystemClock.uptimeMillis()
        // Both the down and the up are sent, and the key counts as handled if either returns true.
        val handled = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map { action ->
            window.dispatchKeyEvent(KeyEvent(time, SystemClock.uptimeMillis(), action, code, 0, 0, -1, 0, 0, InputDevice.SOURCE_DPAD))
        }.any { it }
        val direction = FOCUS_DIRECTIONS[code]
        // An arrow key that no view consumed moves the focus; other unhandled keys do nothing
        // more.
        if (!handled && direction != null) {
            // What the view root does with an unhandled arrow key: move the focus that way
            val focused = window.findFocus()
            if (focused == null) window.restoreDefaultFocus()
            else (focused.focusSearch(direction) ?: FocusFinder.getInstance().findNextFocus(window as ViewGroup, focused, direction))
                ?.requestFocus(direction)
        }
    }

    /**
     * Draws every shown window at its screen position onto a bitmap the size of the display,
     * dimming what lies below a window that asks for it, and writes it as a PNG.
     */
    private fun screenshot(file: File) {
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { window ->
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                // dimAmount from 0 to 1 is scaled to an alpha from 0 to 255; for example, 0.6
                // gives 153.
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val origin = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(origin[0].toFloat(), origin[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 does not change the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        /**
         * Both the looper time and the real sleep of each settle step.
         */
        const val STEP_MILLIS = 50L
        /**
         * How long the app settles after the launch and after each command.
         */
        const val SETTLE_MILLIS = 1_000L
        /**
         * Number of moves in a swipe between the down and the up.
         */
        const val SWIPE_STEPS = 10
        /**
         * The finger's direction for each swipe word, with y growing downward.
         */
        val SWIPES = mapOf("left" to (-1 to 0), "right" to (1 to 0), "up" to (0 to -1), "down" to (0 to 1))
        /**
         * Arrow keys mapped to the focus directions used when the key itself goes unhandled.
         */
        val FOCUS_DIRECTIONS = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
        )
    }
}
