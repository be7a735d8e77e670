/*
 * A dialog fragment that shows a title, message, footer, error code, up to two buttons, a close
 * button, the app version and a progress overlay, with layout, style and window animation chosen
 * by device type (TV first, then tablet, else phone). Callers configure it through setters before
 * showing it; most values are held in plain fields and copied into the views in onViewCreated,
 * where setupButtons wires the clicks. Only the theme, video id, trailer flag and device limit go
 * into arguments. Companion factories build preset dialogs whose buttons report the user's choice
 * as a fragment result under CONCURRENT_VIEW.
 */
package tv.vhx.tv.home

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.support.ZendeskActivity
import tv.vhx.util.Branded
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Most setters return this dialog through apply so calls can be chained;
 * setSecondaryButtonAsDefaultFocus returns nothing.
 */
open class OttDialog : DialogFragment() {
    /**
     * Invoked last in onViewCreated, after every view is bound and setupButtons has run, so it can
     * override texts and colors; the factories use it to rebuild the message and recolor views.
     */
    var onViewCreatedListener: ((View) -> Unit)? = null

    protected var titleString: String? = null
    private var messageString: CharSequence? = null
    private var footerString: CharSequence? = null
    /**
     * An empty string hides the primary button in setupButtons.
     */
    private var primaryButtonText: String = ""
    private var screen: Screen? = null

    /**
     * Zero means no secondary button; setupButtons hides it.
     */
    @StringRes
    private var secondaryButtonTextRes: Int = 0
    private var hasSecondaryButtonDefaultFocus: Boolean = false
    /**
     * Set only by show(fragmentManager, showAppVersion) and read in onViewCreated.
     */
    private var showAppVersion: Boolean = false

    private var title: TextView? = null
    private var message: TextView? = null
    private var footerText: TextView? = null
    private var primaryButton: AppCompatTextView? = null
    private var secondaryButton: AppCompatTextView? = null
    private var closeButton: AppCompatImageView? = null
    private var appVersion: TextView? = null
    private var onCancelListener: ((DialogInterface) -> Unit)? = null
    private var onDismissListener: ((DialogInterface) -> Unit)? = null
    private var primaryButtonAction: (() -> Unit)? = null
    private var secondaryButtonAction: (() -> Unit)? = null
    /**
     * When false the primary click leaves the dialog open; the secondary button dismisses in every
     * case.
     */
    private var dismissAfterClick: Boolean = true
    private var errorCodeText: TextView? = null
    private var errorCodeString: String? = null
    private var progressBar: FrameLayout? = null
    /**
     * Last request from showProgress or hideProgress, kept so it can be applied once progressBar
     * is found in onViewCreated. showLoading and hideLoading do not update it.
     */
    private var progressBarVisibilityCache: Int = View.GONE

    /**
     * -1 only when arguments is null; if arguments exist without the key, Bundle.getLong returns
     * 0.
     */
    val videoId: Long get() = arguments?.getLong(VIDEO_ID) ?: -1L
    val isTrailer: Boolean get() = arguments?.getBoolean(IS_TRAILER) ?: false

    /**
     * Runs from onViewCreated after the button lookups. Focus goes to the primary button when
     * shown, else to a visible secondary button; the default-focus flag is checked last, so it
     * overrides both.
     */
    private fun setupButtons() {
        if (secondaryButtonTextRes != 0) {
            secondaryButton?.setText(secondaryButtonTextRes)
            if (Device.isTv()) {
                secondaryButton?.updateColorsDynamically()
            }
            secondaryButton?.isVisible = true
            secondaryButton?.setOnClickListener {
                secondaryButtonAction?.invoke()
                // The secondary button dismisses after its action regardless of dismissAfterClick.
                dismiss()
            }
        } else {
            secondaryButton?.isGone = true
        }

        if (primaryButtonText.isNotEmpty()) {
            // theme is the style set in onCreate; the destructive TV theme gets error-colored text
            // and no focus listener, so its colors do not change on focus.
            if (theme == R.style.TvThemedDialog_Destructive) {
                primaryButton?.setTextColor(ThemeManager.getTextColor(R.color.error_color))
            } else if (Device.isTv()) {
                primaryButton?.updateColorsDynamically()
            }
            primaryButton?.text = primaryButtonText
            primaryButton?.isVisible = true

            primaryButton?.setOnClickListener {
                primaryButtonAction?.invoke()
                if (dismissAfterClick) {
                    dismiss()
                }
            }
            // Requested before the default-focus check, so setSecondaryButtonAsDefaultFocus can
            // still take focus away.
            primaryButton?.requestFocus()
        } else {
            primaryButton?.isGone = true
            if (secondaryButton?.isVisible == true) {
                secondaryButton?.requestFocus()
            }
        }
        if (hasSecondaryButtonDefaultFocus) {
            secondaryButton?.requestFocus()
        }

        closeButton?.setOnClickListener {
            dismiss()
        }
        // The close button appears only on tablets.
        closeButton?.isGone = !Device.isTablet()
    }

    /**
     * Colors are resolved once; on focus the background is tinted and the text uses a color
     * contrasted against the brand focus color, on blur the tint is cleared and the theme's
     * primary text color is restored. It replaces any earlier focus listener on the view.
     */
    private fun AppCompatTextView.updateColorsDynamically() {
        val focusColor = ContextCompat.getColor(context, Branded.focusColor)
        val focusedTextColor = ThemeManager.getContrastedColor(focusColor)
        val unfocusedTextColor = ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
        setOnFocusChangeListener { _, focused ->
            if (focused) {
                ThemeManager.tintBackground(this)
                setTextColor(focusedTextColor)
            } else {
                background?.setTintList(null)
                setTextColor(unfocusedTextColor)
            }
        }
        // Trigger initial focus changed to ensure correct colors are applied.
        onFocusChangeListener.onFocusChange(this, this.isFocused)
    }

    /**
     * On TV the style comes from the THEME_RES argument, defaulting to TvThemedDialog; phones get
     * a bottom sheet theme picked by the light-theme preference; tablets call no setStyle and keep
     * the default. The screen event is sent only if setScreen ran before creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Device.isTv()) {
            val theme = arguments?.getInt(THEME_RES, R.style.TvThemedDialog) ?: R.style.TvThemedDialog
            setStyle(STYLE_NO_FRAME, theme)
        } else if (!Device.isTablet()) {
            val theme =
                if (VHXApplication.preferences.useLightTheme) R.style.DestructiveBottomSheetDialogThemeLight else R.style.DestructiveBottomSheetDialogTheme
            setStyle(STYLE_NORMAL, theme)
        }

        screen?.let {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after super so the listener sees the dialog already dismissed.
        onDismissListener?.invoke(dialog)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke(dialog)
    }

    /**
     * Same device order as onCreate: TV uses the framework dialog with the style from setStyle,
     * tablets a plain Dialog, phones a BottomSheetDialog with the theme chosen in onCreate.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return when {
            Device.isTv() -> {
                super.onCreateDialog(savedInstanceState)
            }
            Device.isTablet() -> {
                Dialog(requireContext())
            }
            else -> {
                BottomSheetDialog(requireContext(), theme)
            }
        }

    }

    override fun onStart() {
        super.onStart()
        val animations = if (!Device.isTv() && !Device.isTablet()) {
            // animate from the bottom
            R.style.BottomSheetAnimation
        } else {
            // fade in
            R.style.TvDialogFadeAnimation
        }
        // Applied on every start, since the window exists only after the dialog is created.
        dialog?.window?.setWindowAnimations(animations)
    }

    override fun onResume() {
        super.onResume()
        // Tablet width is fixed at DIALOG_WIDTH_DP converted to pixels; for example at density
        // 2.0, 400 dp becomes 800 px, with height wrapping the content.
        if (Device.isTablet()) {
            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DIALOG_WIDTH_DP,
                resources.displayMetrics
            ).toInt()
            dialog?.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // TV is checked before tablet, so a device reporting both gets the TV layout, matching
        // onCreate and onCreateDialog.
        return inflater.inflate(
            when {
                Device.isTv() -> R.layout.dialog_ott_tv
                Device.isTablet() -> R.layout.dialog_ott_tablet
                else -> R.layout.dialog_ott_phone
            }, container, false
        )
    }

    /**
     * Title, message and footer are hidden when null or blank, while the error code is made
     * INVISIBLE, keeping its space, and only when null. setupButtons must follow the button
     * lookups, and the cached progress visibility is applied here because progressBar does not
     * exist earlier.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        primaryButton = view.findViewById(R.id.primaryButton)
        secondaryButton = view.findViewById(R.id.secondaryButton)
        closeButton = view.findViewById(R.id.closeButton)
        title = view.findViewById<TextView>(R.id.title)?.apply {
            text = titleString
            isVisible = !titleString.isNullOrBlank()
        }
        message = view.findViewById<TextView>(R.id.message)?.apply {
            text = messageString
            isVisible = !messageString.isNullOrBlank()
        }
        footerText = view.findViewById<TextView>(R.id.footerText)?.apply {
            text = footerString
            isVisible = !footerString.isNullOrBlank()
        }
        errorCodeText = view.findViewById<TextView>(R.id.errorCodeText)?.apply {
            text = errorCodeString
            isInvisible = errorCodeString == null
        }
        setupButtons()
        appVersion = view.findViewById<TextView>(R.id.app_version)?.apply {
            isVisible = showAppVersion
            text = VHXApplication.displayVersion
        }
        progressBar = view.findViewById<FrameLayout>(R.id.progressBar)?.also {
            it.visibility = progressBarVisibilityCache
        }

        onViewCreatedListener?.invoke(view)
    }

    /**
     * Creates the arguments bundle if none exists. The value is read only on TV in onCreate, so it
     * must be set before the fragment is created.
     */
    protected fun setTheme(@StyleRes theme: Int) {
        val arguments = arguments ?: bundleOf()
        arguments.putInt(THEME_RES, theme)
        this.arguments = arguments
    }

    /**
     * Setters only store values; calling them after the view is created does not update the
     * visible text.
     */
    fun setTitle(title: String) = apply {
        titleString = title
    }

    fun setTitle(@StringRes stringRes: Int) = setTitle(VHXApplication.getString(stringRes))

    fun setMessage(message: CharSequence) = apply {
        messageString = message
    }

    fun setMessage(@StringRes stringRes: Int) = setMessage(VHXApplication.getString(stringRes))

    /**
     * Formats the string resource with the given arguments before storing it as the message.
     */
    fun setMessage(
        @StringRes stringRes: Int,
        vararg formatArgs: String
    ) = setMessage(
        VHXApplication.context.getString(
            stringRes,
            *formatArgs
        )
    )

    fun setFooterText(text: CharSequence) = apply {
        footerString = text
    }

    fun setErrorCodeText(text: String) = apply {
        errorCodeString = text
    }

    fun setScreen(screen: Screen) = apply {
        this.screen = screen
    }

    /**
     * Not chained; it only sets a flag read by setupButtons.
     */
    fun setSecondaryButtonAsDefaultFocus() {
        hasSecondaryButtonDefaultFocus = true
    }

    fun setSecondaryButton(
        @StringRes stringRes: Int,
        action: (() -> Unit)? = null
    ) = apply {
        secondaryButtonTextRes = stringRes
        secondaryButtonAction = action
    }

    /**
     * Resolves the resource to a string and delegates to the text overload.
     */
    fun setPrimaryButton(
        @StringRes stringRes: Int, dismissAfterClick: Boolean = true,
        action: (() -> Unit)? = null
    ) = setPrimaryButton(
        VHXApplication.getString(
            stringRes
        ), dismissAfterClick, action
    )

    fun setPrimaryButton(
        text: String, dismissAfterClick: Boolean = true, action: (() -> Unit)? = null
    ) = apply {
        primaryButtonText = text
        primaryButtonAction = action
        this.dismissAfterClick = dismissAfterClick
    }

    fun setOnDismissListener(
        onDismissListener: ((DialogInterface) -> Unit)? = null
    ) = apply {
        this.onDismissListener = onDismissListener
    }

    fun setOnCancelListener(
        onCancelListener: ((DialogInterface) -> Unit)? = null
    ) = apply {
        this.onCancelListener = onCancelListener
    }

    /**
     * The flag is stored before show so onViewCreated can read it; the tag is the class name.
     */
    fun show(fragmentManager: FragmentManager, showAppVersion: Boolean = false) {
        this.showAppVersion = showAppVersion
        show(fragmentManager, OttDialog::class.java.name)
    }

    /**
     * Caches the request, then applies it directly only while the view exists, since progressBar
     * is not cleared when the view is destroyed.
     */
    fun showProgress() = apply {
        progressBarVisibilityCache = View.VISIBLE

        progressBar?.takeIf { view != null }?.visibility = View.VISIBLE
    }

    fun hideProgress() = apply {
        progressBarVisibilityCache = View.GONE

        progressBar?.takeIf { view != null }?.visibility = View.GONE
    }

    /**
     * Opens ZendeskActivity with the article id parsed from a string resource, which is null if it
     * is not a number. The span covers the first occurrence of text: for "Limit reached\nLearn
     * more" and text "Learn more", index is 14 and the span runs from 14 to 24.
     */
    private fun setupLearnMore(linkedMessage: SpannableString, context: Context, text: String) {
        val clickableSpan = ClickableTextSpan(true) {
            val articleIdString = getString(R.string.zendesk_concurrent_viewing_article_id)
            val articleId = articleIdString.toLongOrNull()
            val intent = Intent(context, ZendeskActivity::class.java)
            intent.putExtra(ZendeskActivity.ARTICLE_ID, articleId)
            startActivity(intent)
        }
        // If text is not in linkedMessage, indexOf returns -1 and setSpan is called with a
        // negative start.
        val index = linkedMessage.indexOf(text)
        linkedMessage.setSpan(
            clickableSpan,
            index,
            index + text.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * Makes the overlay visible, then fades it from alpha 0 to 1 over 300 ms; does nothing if
     * progressBar was never found.
     */
    fun showLoading() {
        progressBar?.isVisible = true

        progressBar?.apply {
            animate()
                .alpha(1f)
                .setDuration(300)
                .withStartAction { // Animation start
                    alpha = 0f
                }
                .withEndAction { // Animation end
                    alpha = 1f // Ensure final state is fully visible
                    isVisible = true
                }
                .start()
        }
    }

    /**
     * Fades to alpha 0 over 300 ms, then hides the view with GONE.
     */
    fun hideLoading() {
        progressBar?.apply {
            animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { // Animation end
                    alpha = 0f // Ensure final state is fully hidden
                    isVisible = false
                }
                .start()
        }
    }

    /**
     * Keys for arguments and for the fragment result bundle.
     */
    companion object {
        const val TAG = "OttDialog"
        const val THEME_RES = "theme_res"
        const val SOURCE_TAG = "source_tag"
        const val VIDEO_ID = "video_id"
        const val IS_TRAILER = "is_trailer"
        const val DEVICE_LIMIT = "device_count"
        const val DIALOG_WIDTH_DP = 400f

        /**
         * Request key for every result sent by sendConcurrentViewAction; the action value is
         * stored under ACTION_KEY.
         */
        const val CONCURRENT_VIEW = "concurrent_view"
        const val ACTION_KEY = "concurrent_action_key"
        const val ACTION_CANCEL = "action_cancel"
        const val ACTION_MANAGE_DEVICES = "action_manage_devices"
        const val ACTION_TRY_AGAIN = "action_try_again"
        const val TAG_MANAGE_DEVICES = "ManageDevicesDialog"
        const val MANAGE_DEVICES_SIGN_OUT = "manage_devices_signed_out"
        const val MANAGE_DEVICES_CANCEL = "manage_devices_cancel"

        /**
         * Title and message are always set, so an empty string ends up as a hidden view through
         * the isNullOrBlank checks.
         */
        fun newInstance(title: String, message: String, @StyleRes theme: Int? = null, screen: Screen? = null): OttDialog {
            val dialog = OttDialog()
            dialog.setTitle(title)
            dialog.setMessage(message)
            theme?.let { dialog.setTheme(it) }
            screen?.let { dialog.setScreen(it) }
            return dialog
        }

        /**
         * A null resource id becomes an empty string, which hides that view.
         */
        fun newInstance(@StringRes title: Int? = null, @StringRes message: Int? = null, @StyleRes theme: Int? = null, screen: Screen? = null): OttDialog {
            val safeTitle = title?.let { VHXApplication.getString(it) } ?: ""
            val safeMessage = message?.let { VHXApplication.getString(it) } ?: ""
            return newInstance(safeTitle, safeMessage, theme, screen)
        }

        /**
         * The message is built in onViewCreatedListener because it needs a view context and a
         * clickable span. Both buttons post a result and then dismiss, since dismissAfterClick
         * keeps its default of true.
         */
        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean): OttDialog {
            val dialog = OttDialog()
            dialog.arguments = bundleOf(VIDEO_ID to videoId, IS_TRAILER to isTrailer)
            deviceCount?.let {
                // DEVICE_LIMIT is stored only when a count is given.
                dialog.arguments?.putInt(DEVICE_LIMIT, it)
            }
            dialog.setTitle(R.string.general_prompt_too_many_devices_text)
            dialog.setScreen(Screen.CONCURRENT_LIMIT)
            dialog.setPrimaryButton(R.string.general_try_again_button) {
                sendConcurrentViewAction(dialog, ACTION_TRY_AGAIN)
            }
            dialog.setSecondaryButton(R.string.general_manage_devices_button) {
                sendConcurrentViewAction(dialog, ACTION_MANAGE_DEVICES)
            }
            dialog.onViewCreatedListener = { view ->
                val cleanDeviceCount: Int? = when (deviceCount) {
                    // -1 is treated the same as a missing count and passed to the format string as
                    // null.
                    null -> null
                    -1 -> null
                    else -> deviceCount
                }
                val message =
                    view.context.getString(R.string.general_errors_maximum_devices_message_error, cleanDeviceCount)
                val textToLink = view.context.getString(R.string.general_learn_more_text)
                dialog.message?.let {
                    // The link text follows the message on its own line; if the message itself
                    // contained that text, indexOf would place the span there instead.
                    val linkedMessage = SpannableString("$message\n$textToLink")
                    dialog.setupLearnMore(linkedMessage, it.context, textToLink)
                    // make links work
                    it.text = linkedMessage
                    // Without LinkMovementMethod the ClickableSpan would not receive taps.
                    it.movementMethod = LinkMovementMethod.getInstance()
                    // Forced visible because messageString was never set, so onViewCreated hid the
                    // message.
                    it.visibility = View.VISIBLE
                }
            }
            return dialog
        }

        fun newInstanceForManageDevicesDialog(): OttDialog {
            val dialog = OttDialog()
            dialog.setTitle(R.string.general_prompt_manage_devices_title_text)
            dialog.setMessage(R.string.general_prompt_manage_devices_message_text)
            // dismissAfterClick is false, so the dialog stays open and shows the loading overlay
            // after sending the sign-out result.
            dialog.setPrimaryButton(R.string.general_confirm_button, dismissAfterClick = false) {
                sendConcurrentViewAction(dialog, MANAGE_DEVICES_SIGN_OUT)
                dialog.showLoading()
            }
            dialog.setSecondaryButton(R.string.general_cancel_button) {
                sendConcurrentViewAction(dialog, MANAGE_DEVICES_CANCEL)
            }
            // Colors the primary button and the progress overlay with the brand focus color, so
            // the overlay matches the button it covers.
            dialog.onViewCreatedListener = { view ->
                val primaryButtonColor = ContextCompat.getColor(view.context, Branded.focusColor)
                dialog.primaryButton?.setBackgroundColor(primaryButtonColor)
                dialog.progressBar?.setBackgroundColor(primaryButtonColor)
            }
            // Back or outside-touch cancellation also reports MANAGE_DEVICES_CANCEL; dismiss()
            // from the secondary button does not trigger onCancel, so each path sends the result
            // once.
            dialog.setOnCancelListener {
                sendConcurrentViewAction(dialog, MANAGE_DEVICES_CANCEL)
            }
            return dialog
        }

        /**
         * Any listener registered for CONCURRENT_VIEW on the dialog's FragmentManager receives a
         * bundle holding the action under ACTION_KEY.
         */
        private fun sendConcurrentViewAction(dialog: OttDialog, action: String) {
            val result = bundleOf(ACTION_KEY to action)
            dialog.setFragmentResult(CONCURRENT_VIEW, result)
        }

        /**
         * The message is taken as a plain string, and null becomes an empty string, which hides
         * it.
         */
        fun newInstanceForPreOrderDialog(@StringRes title: Int? = null, message: String? = null, @StyleRes theme: Int? = null, screen: Screen? = null): OttDialog {
            val safeTitle = title?.let { VHXApplication.getString(it) } ?: ""
            val safeMessage = message ?: ""
            return newInstance(safeTitle, safeMessage, theme, screen)
        }
    }
}
