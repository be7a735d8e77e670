package tv.vhx.extension

import android.text.Spanned
import androidx.core.text.HtmlCompat

fun getValueOrEmpty(value: String?): String = value ?: ""

/** The string's HTML markup rendered as styled text. */
fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
