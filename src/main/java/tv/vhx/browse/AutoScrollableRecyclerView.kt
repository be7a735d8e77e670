/*
 * A RecyclerView that, while attached and with the auto-scroll preference set to true, advances
 * one item every twelve seconds until the first visible item is the last. A main-thread Rx timer
 * starts each smooth scroll, which moves the list out of idle and cancels the timer; the return to
 * idle records the first visible position and starts the next timer, so the cycle keeps itself
 * going. Manual scrolling pauses it the same way. The position lives in the companion object, so
 * all instances share it.
 */
package tv.vhx.browse

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.view.doOnPreDraw
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.util.SafeLinearLayoutManager

class AutoScrollableRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Only a value of true enables scrolling; null and false both leave the timer unset.
     */
    private var autoScrollEnabledPreference: Boolean? by AutoScrollEnabledPreference(context)

    private var disposable: Disposable? = null

    init {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Restores the shared position, then restarts the timer that was disposed on
                // detach.
                scrollToPosition(currentPosition)
                rescheduleAutoScroll()
            }

            override fun onViewDetachedFromWindow(v: View) {
                stopAutoScroll()
            }
        })

        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == SCROLL_STATE_IDLE) {
                    (layoutManager as? SafeLinearLayoutManager)?.run {
                        // The value is written to the companion, so it is shared with every
                        // instance; nothing is recorded if the layout manager is of another type.
                        Companion.currentPosition = findFirstVisibleItemPosition()
                    }
                    rescheduleAutoScroll()
                } else {
                    stopAutoScroll()
                }
            }
        })
    }

    override fun scrollToPosition(position: Int) {
        super.scrollToPosition(position)
        currentPosition = position
    }

    internal fun rescheduleAutoScroll() {
        // Disposing first keeps at most one pending timer per view, since both idle events and
        // pre-draw retries call here.
        stopAutoScroll()
        if (autoScrollEnabledPreference == true) {
            // The timer fires on the main thread, where the view is read and scrolled
            disposable = Observable.timer(AUTO_SCROLL_INTERVAL_IN_SECS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .map {
                        if (isShown) {
                            smoothScrollToNext()
                        } else {
                            // View isn't visible yet, try again later
                            doOnPreDraw { rescheduleAutoScroll() }
                        }
                    }
                    .subscribeBy(
                            onError = {}
                    )
        }
    }

    private fun stopAutoScroll() {
        disposable?.dispose()
    }

    private fun smoothScrollToNext() {
        (layoutManager as? SafeLinearLayoutManager)?.run {
            val firstVisibleItemPosition = findFirstVisibleItemPosition()
            // With 5 items, a first visible position of 4 ends the cycle: no scroll starts, so no
            // idle event schedules another timer.
            if (firstVisibleItemPosition == itemCount - 1) {
                // Already scrolled to the end
                stopAutoScroll()
                return
            }

            // Scroller with a slower, fixed speed per pixel
            val linearSmoothScroller = object : LinearSmoothScroller(context) {
                // Result is milliseconds per pixel, falling as density rises: 60 / 320 dpi gives
                // 0.1875 ms per pixel.
                override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float =
                        SMOOTH_SCROLL_SPEED / displayMetrics.densityDpi
            }
            linearSmoothScroller.targetPosition = firstVisibleItemPosition + 1
            startSmoothScroll(linearSmoothScroller)
        }
    }

    companion object {
        private const val AUTO_SCROLL_INTERVAL_IN_SECS = 12L
        private const val SMOOTH_SCROLL_SPEED = 60f
        private var currentPosition = 0
    }
}
