package tv.vhx.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ProgressBar

/**
 * A spinner over the screen that the user cannot dismiss, shown while the app prepares what it
 * opens next (a deep link's target).
 */
class LoadingDialog private constructor(activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(context))
        // The transparent window leaves only the spinner over the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps cannot close it; the holder of the returned dialog has to dismiss
        // it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    companion object {
        /**
         * Shown before it is returned.
         */
        fun show(activity: Activity): LoadingDialog = LoadingDialog(activity).apply { show() }
    }
}
