/*
 * Closes the video details screen on click, briefly disabling the clicked view on mobile devices.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.util.Device

class CloseClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailsFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (Device.isMobile) {
            // This stops repeated taps on mobile until ClickableRestorer runs after delayMillis;
            // close is called on every device.
            clickedView.isClickable = false
            clickedView.postDelayed(ClickableRestorer(clickedView), delayMillis)
        }
        fragment.videoDetailsUiActions.close()
    }
}
