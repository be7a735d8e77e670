package tv.vhx.ui.access

import androidx.annotation.AnimRes
import androidx.fragment.app.FragmentTransaction
import tv.vhx.R

/**
 * How a gate or one of its steps comes in and goes out: a fade, or the gate's slide up from the
 * bottom.
 */
enum class LaunchAnimation(@AnimRes private val enter: Int, @AnimRes private val exit: Int) {
    FADE(android.R.anim.fade_in, android.R.anim.fade_out),
    GATE(R.anim.push_up_in, R.anim.push_down_out);

    fun applyToTransaction(transaction: FragmentTransaction) {
        transaction.setCustomAnimations(enter, exit, enter, exit)
    }
}
