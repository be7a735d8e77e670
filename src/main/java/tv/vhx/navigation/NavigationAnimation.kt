package tv.vhx.navigation

import tv.vhx.R

/**
 * A screen transition: the enter, exit, pop-enter and pop-exit animations of a fragment transaction.
 */
enum class NavigationAnimation(val animationResources: IntArray) {
    /**
     * The order must be enter, exit, pop enter, pop exit, the order setCustomAnimations takes them
     * in.
     */
    Fade(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out))
}
