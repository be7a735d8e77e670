package tv.vhx.extension

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.text.Spanned
import android.util.Patterns
import androidx.core.text.HtmlCompat

/**
 * Null becomes the empty string; any string, blank or not, is returned unchanged.
 */
fun getValueOrEmpty(value: String?): String = value ?: ""

@JvmName("valueOrEmpty")
fun String?.getValueOrEmpty(): String = this ?: ""

/**
 * Null, empty and whitespace-only text is never an email, and the matcher never receives null.
 */
val String?.isEmail: Boolean
    get() = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

@JvmName("isEmailCall")
fun String?.isEmail(): Boolean = isEmail

/**
 * The text with an underline over its whole length.
 */
fun String.underline(): SpannableString =
    SpannableString(this).apply { setSpan(UnderlineSpan(), 0, length, 0) }

/** The string's HTML markup rendered as styled text. */
fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
