package tv.vhx.extension

import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.video.DebouncedClickListener

/**
 * Long enough to swallow an accidental double press on a remote or touch screen.
 */
private const val DEFAULT_CLICK_DEBOUNCE_MILLIS = 500L

/**
 * Sets [action] as the click handler; clicks within [debounceMillis] of a handled one are ignored.
 */
fun View.onClick(debounceMillis: Long = DEFAULT_CLICK_DEBOUNCE_MILLIS, action: () -> Unit) {
    // The debounce window starts from a handled click, not from the ignored ones.
    setOnClickListener(DebouncedClickListener(this, debounceMillis, action))
}

/**
 * Sets [action] as the long-click handler; its result tells whether the long click was consumed.
 */
fun View.onLongClick(action: () -> Boolean) {
    setOnLongClickListener { action() }
}

/**
 * Changes only the given sides of the padding; a null side keeps its current value.
 */
fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    setPadding(left ?: paddingLeft, top ?: paddingTop, right ?: paddingRight, bottom ?: paddingBottom)
}

/**
 * Changes only the given sides of the margins; does nothing when the view has no margin layout
 * params.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(
        left ?: params.leftMargin,
        top ?: params.topMargin,
        right ?: params.rightMargin,
        bottom ?: params.bottomMargin
    )
    // Assigning the params back makes the view lay out again with the new margins.
    layoutParams = params
}

/**
 * Parent passed for its layout params but not attached; the caller adds the view.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int): View =
    LayoutInflater.from(context).inflate(layoutId, this, false)

/**
 * The platform's short animation time, in milliseconds.
 */
private val View.fadeDuration: Long
    get() = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

/**
 * Makes the view visible and animates its alpha up to 1 from wherever it is; a view not on screen
 * gets there at once.
 */
fun View.fadeIn() {
    visibility = View.VISIBLE
    // A view without a window would not animate, so the end state is set directly.
    if (isAttachedToWindow) {
        animate().alpha(1f).setDuration(fadeDuration)
    } else {
        // Cancelling drops a pending fade-out and its end action, which would otherwise hide the
        // view again.
        animate().cancel()
        alpha = 1f
    }
}

/**
 * Animates the alpha down to 0, then makes the view gone; a fade-in started meanwhile cancels it.
 * A view not on screen is made gone at once.
 */
fun View.fadeOut() {
    if (isAttachedToWindow) {
        // The view stays visible while it fades; GONE comes only from the end action.
        animate().alpha(0f).setDuration(fadeDuration).withEndAction { visibility = View.GONE }
    } else {
        animate().cancel()
        // Alpha set to 0 so a later fadeIn animates up from nothing.
        alpha = 0f
        visibility = View.GONE
    }
}

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    // Flags 0 hides the keyboard however it was shown.
    inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * A lazy lookup of the child [id], for custom views; null when there is no such child.
 */
fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

/**
 * Calls [onTextChanged] with the new text after every change, including a `setText`.
 */
fun TextView.addOnTextChangedListener(onTextChanged: (CharSequence?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        // Only this callback forwards; s is the whole new text, not the changed range.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onTextChanged(s)

        override fun afterTextChanged(s: Editable?) = Unit
    })
}

/**
 * Turns the first occurrence of [linkText] in the current text into a link to [url]; nothing
 * changes when the text does not contain it or there is no url.
 */
fun TextView.linkify(linkText: String, url: String?) {
    val start = text.indexOf(linkText)
    if (url.isNullOrBlank() || start < 0) return
    // Spans already on a Spannable text are kept; other text is copied into a new SpannableString.
    val spannable = text as? Spannable ?: SpannableString(text)
    spannable.setSpan(URLSpan(url), start, start + linkText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    text = spannable
    // Without LinkMovementMethod the link is drawn but tapping it does nothing.
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Enables or disables the view, dimming it while disabled. A disabled view takes no taps but stays
 * clickable, so the steps' editing-done actions can still press it to show what is invalid.
 */
fun View.setFullyEnabled(enabled: Boolean) {
    isEnabled = enabled
    // Only the alpha differs; clickable is left untouched so presses still reach the listener.
    alpha = if (enabled) 1f else DISABLED_ALPHA
}

private const val DISABLED_ALPHA = 0.5f

/**
 * Scales the image to cover the view, keeping its top edge and centring it horizontally; redone on
 * every layout.
 */
fun ImageView.scaleTopCenter() {
    // MATRIX makes the view draw with imageMatrix instead of its own scaling.
    scaleType = ImageView.ScaleType.MATRIX
    addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
        val image = view as ImageView
        val drawable = image.drawable ?: return@addOnLayoutChangeListener
        // A drawable without an intrinsic size, such as a plain colour, keeps the previous matrix.
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return@addOnLayoutChangeListener
        // The larger ratio covers both sides: a 400x200 image in a 200x200 view takes max(0.5, 1)
        // = 1, so it is 400 wide and shifted left by (200 - 400) / 2 = 100.
        val scale = maxOf(image.width.toFloat() / drawable.intrinsicWidth, image.height.toFloat() / drawable.intrinsicHeight)
        image.imageMatrix = Matrix().apply {
            setScale(scale, scale)
            // Only x is offset; y stays 0, so any overflow is cut at the bottom.
            postTranslate((image.width - drawable.intrinsicWidth * scale) / 2f, 0f)
        }
    }
}

/**
 * Pads a full-width list so its content keeps a readable width: the browse padding on phones, and
 * on tablets in landscape a side margin of a sixth of the screen width.
 */
fun updateListPadding(list: View, configuration: Configuration) {
    val resources = list.resources
    val basePadding = resources.getDimensionPixelSize(
        if (Device.isTablet) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding
    )
    val sidePadding = if (Device.isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        // screenWidthDp is in dp, so density turns it into pixels: 1280 dp at density 2 is 2560
        // px, a 426 px margin per side, unless the base padding is larger.
        maxOf(basePadding, (configuration.screenWidthDp * resources.displayMetrics.density / 6).toInt())
    } else {
        basePadding
    }
    // Top and bottom padding are left as they were.
    list.setPadding(sidePadding, list.paddingTop, sidePadding, list.paddingBottom)
}
