package tv.vhx.ui.access

import androidx.fragment.app.FragmentTransaction
import tv.vhx.R

/**
 * How a gate or one of its steps comes in and goes out: a fade, or the gate's slide up from the
 * bottom. [animationArray] holds the enter, exit, pop-enter and pop-exit animations.
 */
enum class LaunchAnimation(val animationArray: IntArray) {
    FADE(intArrayOf(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)),
    /**
     * The gate slides up when it enters and down when it is popped. Underneath, the screens fade.
     */
    GATE(intArrayOf(R.anim.push_up_in, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.push_down_out));

    fun applyToTransaction(transaction: FragmentTransaction) {
        // The order follows setCustomAnimations: enter, exit, pop-enter, pop-exit. Every array
        // needs these four entries.
        transaction.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])
    }
}
