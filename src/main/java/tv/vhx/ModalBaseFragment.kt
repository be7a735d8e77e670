/*
 * Wraps each inflated fragment layout in a modal frame, centres it, and manages a blurred dim
 * background behind it. inflate passes the layout to createModalContainer, which records
 * contentView. onViewCreated and configuration changes call refreshLayout, which fades the
 * background in or out and sets the content width from modalWidth. The blur source comes from the
 * fragment behind, reusing another modal's source when that fragment is itself a modal.
 */
package tv.vhx

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import java.util.concurrent.TimeUnit

import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.ui.BlurView

abstract class ModalBaseFragment: NoNetworkOverlayBaseFragment() {

    private val isOnPortrait: Boolean get() = Device.orientation == Configuration.ORIENTATION_PORTRAIT

    val dimBackgroundView: BlurView? by lazyBind(R.id.modal_blur_view)
    protected var contentView: View? = null

    var useModalLayout: Boolean = Device.isTablet
        set(value) {
            // Only an actual change re-runs refreshLayout, so assigning the current value does no
            // layout work.
            if (field != value) {
                field = value
                refreshLayout()
            }
        }

    /**
     * The overlay goes into the wrapped content only when it is a ViewGroup; otherwise this
     * returns null.
     */
    override fun getNoNetworkOverlayContainer(): ViewGroup? = contentView as? ViewGroup

    /**
     * Returns null when inflater is null.
     */
    override fun inflate(inflater: LayoutInflater?, layoutId: Int, container: ViewGroup?): View? =
            inflater?.inflate(layoutId, container, false)?.let {
                createModalContainer(inflater, it, container)
            }

    protected fun createModalContainer(inflater: LayoutInflater, contentView: View?, container: ViewGroup?): View {
        val root = inflater.inflate(R.layout.fragment_modal, container, false)
        val modalContainer = root as? FrameLayout
        modalContainer?.addView(contentView)
        (contentView?.layoutParams as? FrameLayout.LayoutParams)?.gravity = Gravity.CENTER
        this.contentView = contentView
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshLayout()
        // The enter transition starts 500 ms after view creation.
        Handler().postDelayed(this::startPostponedEnterTransition, 500)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Layout is left unchanged while in picture-in-picture mode.
        if (!isInPictureInPictureMode) {
            refreshLayout()
        }
    }

    /**
     * For example, a 1080×1920 screen in portrait gives 1080, while landscape without the modal
     * layout gives MATCH_PARENT.
     */
    val modalWidth: Int
        get() = if (isOnPortrait || useModalLayout) {
            Device.smallerScreenDimension
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }

    private fun refreshLayout() {
        if (useModalLayout) {
            dimBackgroundView?.apply {
                // Starting at alpha 0 lets the fadeIn run 250 ms later from fully transparent.
                alpha = 0f
                // If the fragment behind is a modal too, reuse its blur source; otherwise blur its view
                val fragmentBehind = visibleFragmentBehind
                blurSource = if (fragmentBehind is ModalBaseFragment && fragmentBehind.useModalLayout) {
                    fragmentBehind.dimBackgroundView?.blurSource
                } else {
                    fragmentBehind?.view as? ViewGroup
                }
                onClick(TimeUnit.SECONDS.toMillis(1)) {
                    onDimBackgroundPressed()
                }

                postDelayed({
                    fadeIn()
                }, 250)
            }
        } else {
            dimBackgroundView?.fadeOut()
        }

        contentView?.layoutParams?.width = modalWidth
    }

    /**
     * Returns null when the fragment has no activity.
     */
    open fun onDimBackgroundPressed(): Unit? = this.activity?.onBackPressed()
}
