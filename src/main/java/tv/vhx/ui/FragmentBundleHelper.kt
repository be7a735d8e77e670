package tv.vhx.ui

import android.os.Bundle
import kotlin.reflect.KClass

/**
 * Reads what fragments keep in their arguments.
 */
object FragmentBundleHelper {

    /**
     * Whether the item class named under [key] is one of [types].
     */
    fun isItemType(arguments: Bundle, key: String, vararg types: KClass<*>): Boolean {
        // A missing key counts as no match.
        val itemClassName = arguments.getString(key) ?: return false
        // This compares Java binary names, so a nested class reads "Outer$Inner". The stored name
        // must come from .java.name too.
        return types.any { it.java.name == itemClassName }
    }
}
