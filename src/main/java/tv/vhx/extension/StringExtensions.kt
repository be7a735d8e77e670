package tv.vhx.extension

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Patterns

fun getValueOrEmpty(value: String?): String = value ?: ""

@JvmName("valueOrEmpty")
fun String?.getValueOrEmpty(): String = this ?: ""

val String?.isEmail: Boolean
    get() = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

@JvmName("isEmailCall")
fun String?.isEmail(): Boolean = isEmail

/**
 * The text with an underline over its whole length.
 */
fun String.underline(): SpannableString =
    SpannableString(this).apply { setSpan(UnderlineSpan(), 0, length, 0) }
