/*
 * Provides a compound view made of a title, an optional description and an action button with a
 * trailing arrow. Each constructor inflates the same layout and binds the three text views. The
 * button forwards clicks to the replaceable `onActionButtonPressed` callback. The two constructors
 * that receive XML attributes also apply text and colours from those attributes.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.extension.onClick
import tv.vhx.util.ui.theme.ThemeManager

class InfoActionBox: RelativeLayout {

    val titleTextView: TextView
    val descriptionTextView: TextView
    val actionButton: TextView

    var title: String?
        get() = titleTextView.text?.toString()
        set(value) {
            titleTextView.text = value
        }

    var description: String?
        get() = descriptionTextView.text?.toString()
        set(value) {
            descriptionTextView.text = value
            // A null or blank value hides the description. For example, null gives `null !=
            // false`, which is true, so the view becomes GONE, and "  " does the same.
            if (value?.isBlank() != false) {
                descriptionTextView.visibility = View.GONE
            } else {
                descriptionTextView.visibility = View.VISIBLE
            }
        }

    var actionLabel: String?
        get() = actionButton.text?.toString()
        set(value) {
            actionButton.text = value
        }

    /**
     * This callback is read at click time, so it can be assigned or replaced after construction.
     */
    var onActionButtonPressed: (() -> Unit)? = null

    constructor(context: Context): super(context) {
        View.inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)
        actionButton.onClick { onActionButtonPressed?.invoke() }
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        View.inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)
        actionButton.onClick { onActionButtonPressed?.invoke() }

        // The attributes are applied only after the views are bound, because the property setters
        // write to them.
        applyAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        View.inflate(context, R.layout.info_action_box_layout, this)
        titleTextView = findViewById(R.id.info_action_box_title)
        descriptionTextView = findViewById(R.id.info_action_box_description)
        actionButton = findViewById(R.id.info_action_box_action_button)
        actionButton.onClick { onActionButtonPressed?.invoke() }

        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoActionBox, 0, 0)

        title = typedArray.getString(R.styleable.InfoActionBox_title)
        // When the attribute is absent, the title colour defaults to white.
        val titleColor = typedArray.getColor(R.styleable.InfoActionBox_titleColor, ContextCompat.getColor(context, android.R.color.white))
        titleTextView.setTextColor(titleColor)

        description = typedArray.getString(R.styleable.InfoActionBox_description)
        // The description colour falls back to the title colour.
        val descriptionColor = typedArray.getColor(R.styleable.InfoActionBox_descriptionColor, titleColor)
        descriptionTextView.setTextColor(descriptionColor)

        actionLabel = typedArray.getString(R.styleable.InfoActionBox_actionLabel)
        // The button has no colour attribute of its own, so its text and arrow are tinted with the
        // title colour.
        actionButton.setTextColor(titleColor)
        actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, ThemeManager.getTintedDrawable(context, R.drawable.ic_right_arrow, titleColor), null)

        // The typed array is recycled once every attribute has been read.
        typedArray.recycle()
    }
}
