package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

/**
 * An image view whose height follows its width by a width-to-height ratio.
 */
class AspectRatioImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * 0 means no ratio: the layout's height stands.
     */
    private var aspectRatio = 0f

    /**
     * A ratio of 0 or less keeps the height the layout gives.
     */
    fun setAspectRatio(ratio: Float) {
        // Setting the same ratio skips the layout pass.
        if (ratio != aspectRatio) {
            aspectRatio = ratio
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (aspectRatio > 0f && measuredWidth > 0) {
            // Height is width divided by the ratio: width 1600 at 16/9 gives 900.
            setMeasuredDimension(measuredWidth, (measuredWidth / aspectRatio).roundToInt())
        }
    }
}
