/*
 * Replaces a null Int or Long with zero, e.g. null.orZero() gives 0.
 */
package tv.vhx.extension

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L
