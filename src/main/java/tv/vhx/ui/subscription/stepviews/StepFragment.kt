package tv.vhx.ui.subscription.stepviews

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity
import tv.vhx.ui.access.GateFragment
import tv.vhx.util.Branded

/**
 * One step of a gate (sign-in, sign-up, plans, parental question...): a title, a description, a
 * logo, the content the step puts in its container, a terms notice and a loading indicator. A step
 * tells its gate what happened through [sendStepEvent].
 */
abstract class StepFragment : Fragment() {

    protected val compositeDisposable = CompositeDisposable()

    open val screen: Screen?
        get() = null

    /**
     * A step that returns false hides the gate's back and close buttons.
     */
    open val allowNavigation: Boolean
        get() = true

    /**
     * How long a loading has to last before the indicator shows.
     */
    var loadingDelay = 0L

    val homeActivity: HomeActivity?
        get() = activity as? HomeActivity

    /**
     * The Kotlin property and the function would both compile to getContentContainerView. The
     * JvmName values keep them apart, so Java calls contentContainer() or contentContainerCall().
     */
    @get:JvmName("contentContainer")
    val contentContainerView: ViewGroup?
        get() = findViewById(R.id.step_content)

    @JvmName("contentContainerCall")
    fun getContentContainerView(): ViewGroup? = contentContainerView

    val descriptionTextView: TextView?
        get() = findViewById(R.id.step_description)

    private val titleTextView: TextView?
        get() = findViewById(R.id.step_title)

    /**
     * Posted with a delay, so a short loading never shows the indicator. It is removed whenever
     * loading ends or the view goes away.
     */
    private val showLoadingRunnable = Runnable {
        findViewById<View>(R.id.step_loading)?.visibility = View.VISIBLE
    }

    /**
     * Fills [container] with the step's own views.
     */
    abstract fun createContentView(container: ViewGroup)

    open fun inflate(inflater: LayoutInflater, @LayoutRes layoutId: Int, container: ViewGroup?): View =
        inflater.inflate(layoutId, container, false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.subscription_step_layout, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The content is built once the step layout exists. A layout without the container gets no
        // content.
        contentContainerView?.let { createContentView(it) }
    }

    override fun onResume() {
        super.onResume()
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onStop() {
        super.onStop()
        // Skipped on rotation or any other configuration change. It runs only when the step really
        // leaves the screen.
        if (activity?.isChangingConfigurations != true) onEnteredBackground()
    }

    override fun onDestroyView() {
        // A pending indicator must not run after the view is gone. clear drops the subscriptions
        // but keeps the disposable usable for the next view.
        view?.removeCallbacks(showLoadingRunnable)
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Called when the app leaves the screen while this step shows.
     */
    open fun onEnteredBackground() = Unit

    /**
     * Returns whether the step consumed the back press.
     */
    open fun onBackPressed(): Boolean = false

    /**
     * Null before the view is created and after it is destroyed.
     */
    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /**
     * Tells the gate [event] (one of the GateFragment.* / AuthGateFragment.* names), with [bundle]'s
     * extras.
     */
    fun sendStepEvent(event: String, bundle: Bundle? = null) {
        // The extras are copied, so the caller's bundle is left unchanged. The event name goes
        // under STEP_EVENT, which is also the result key.
        val result = Bundle(bundle ?: Bundle()).apply { putString(GateFragment.STEP_EVENT, event) }
        parentFragmentManager.setFragmentResult(GateFragment.STEP_EVENT, result)
    }

    fun setTitle(@StringRes titleId: Int) = setTitle(getString(titleId))

    fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    fun setDescription(@StringRes descriptionId: Int) = setDescription(getString(descriptionId))

    /**
     * A null description hides the line.
     */
    fun setDescription(description: CharSequence?) {
        descriptionTextView?.apply {
            text = description
            // A blank description also hides the line.
            visibility = if (description.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }

    fun setLogoDrawable(drawable: Drawable?) {
        findViewById<ImageView>(R.id.step_logo)?.apply {
            setImageDrawable(drawable)
            // With no drawable, the logo is hidden.
            visibility = if (drawable == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Shows the terms notice [textId] (formatted with the site's domain) with its addresses as
     * links.
     */
    fun setupPhoneDisclaimer(@StringRes textId: Int) {
        disclaimer(textId)?.apply {
            Linkify.addLinks(this, Linkify.WEB_URLS)
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Shows the terms notice [textId] as plain text: a remote cannot follow links.
     */
    fun setupTvDisclaimer(@StringRes textId: Int) {
        disclaimer(textId)
    }

    private fun disclaimer(@StringRes textId: Int): TextView? = findViewById<TextView>(R.id.step_disclaimer)?.apply {
        // The notice text takes the site's domain as its format argument.
        text = getString(textId, Branded.siteDomain)
        visibility = View.VISIBLE
    }

    /**
     * Hides the step's content and, after [loadingDelay], shows the loading indicator.
     */
    fun showLoading() {
        // INVISIBLE rather than GONE, so the layout keeps its size while loading.
        contentContainerView?.visibility = View.INVISIBLE
        // Replaces a pending post, so the delay counts from the latest call.
        view?.removeCallbacks(showLoadingRunnable)
        view?.postDelayed(showLoadingRunnable, loadingDelay)
    }

    fun hideLoading() {
        // Cancels an indicator that is still waiting to show.
        view?.removeCallbacks(showLoadingRunnable)
        findViewById<View>(R.id.step_loading)?.visibility = View.GONE
        contentContainerView?.visibility = View.VISIBLE
    }

    /**
     * Brings the step's buttons back after a loading or an error.
     */
    fun showActionButtons() = hideLoading()

    /**
     * Changes the step's buttons through [update], then shows them.
     */
    fun updateActionButtons(update: () -> Unit) {
        update()
        showActionButtons()
    }

    open fun showNetworkError() {
        hideLoading()
        VHXApplication.showToast(R.string.general_no_connection_error)
    }
}
