/*
 * Exposes one shared-preference key as a nullable Boolean property delegate. A missing key reads
 * as null, and writing null removes the key rather than storing false.
 */
package tv.vhx.browse

import android.content.Context
import androidx.preference.PreferenceManager
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The Profile setting that lets the featured carousel advance by itself; null until the user sets it.
 */
class AutoScrollEnabledPreference(context: Context) : ReadWriteProperty<Any?, Boolean?> {

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    /**
     * contains is checked first because getBoolean alone cannot tell an unset key from a stored
     * false.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean? =
        if (sharedPreferences.contains(KEY)) sharedPreferences.getBoolean(KEY, false) else null

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
        sharedPreferences.edit().apply {
            if (value == null) remove(KEY) else putBoolean(KEY, value)
        }.apply()
    }

    companion object {
        const val KEY = "auto_scroll_enabled"
    }
}
