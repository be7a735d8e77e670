package tv.vhx.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.navigation.NavigationTarget
import tv.vhx.support.ZendeskActivity
import tv.vhx.tv.home.OttDialog

/**
 * A TV activity: its layout ([getLayoutContentId]) holds a `container` where the content fragment
 * ([instantiateContentFragment]) is placed once. It answers the concurrent-viewing dialogs (try
 * again, manage devices, sign the other devices out) as the phone's home does.
 */
abstract class BaseTvActivity : AppCompatActivity() {

    @LayoutRes
    abstract fun getLayoutContentId(): Int

    /**
     * This is called only while no content fragment exists, so it is not called again after
     * recreation.
     */
    abstract fun instantiateContentFragment(): Fragment

    /** The fragment in `container` made by [instantiateContentFragment]. */
    val contentFragment: Fragment?
        get() = supportFragmentManager.findFragmentByTag(CONTENT_TAG)

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutContentId())
        // After recreation the fragment manager restores the tagged fragment, so one is added only
        // the first time. commitNow makes it findable through contentFragment at once.
        if (contentFragment == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, instantiateContentFragment(), CONTENT_TAG)
                .commitNow()
        }
        // The listener is registered on each creation with the activity as owner, so dialog
        // results arrive only while it is started. Other actions are ignored here.
        supportFragmentManager.setFragmentResultListener(OttDialog.CONCURRENT_VIEW, this) { _, result ->
            when (result.getString(OttDialog.ACTION_KEY)) {
                OttDialog.ACTION_MANAGE_DEVICES -> showManageDevicesDialog(this)
                OttDialog.MANAGE_DEVICES_SIGN_OUT -> signOutOtherDevices()
            }
        }
    }

    override fun onDestroy() {
        // A pending sign-out request is dropped, so its callbacks never reach the dialogs of a
        // destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * On success the manage-devices dialog closes. On failure it stays open, with its spinner
     * hidden and an error toast.
     */
    private fun signOutOtherDevices() {
        AccessApiClient.revokeOtherDevicesToken()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { manageDevicesDialog()?.dismiss() },
                onError = {
                    manageDevicesDialog()?.hideLoading()
                    VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                }
            )
            .addTo(disposables)
    }

    /**
     * This is the last OttDialog the fragment manager holds, or null once none is shown.
     */
    private fun manageDevicesDialog(): OttDialog? =
        supportFragmentManager.fragments.filterIsInstance<OttDialog>().lastOrNull()

    /**
     * Signs out and starts the app afresh; after a forced sign-out, the help article that tells
     * why opens first when there is one.
     */
    protected fun forcedSignOutAction(activity: Activity): () -> Unit = {
        VHXApplication.signOut()
        activity.getString(R.string.zendesk_session_ended_article_id).toLongOrNull()?.let { articleId ->
            activity.startActivity(Intent(activity, ZendeskActivity::class.java).putExtra(ZendeskActivity.ARTICLE_ID, articleId))
        }
        VHXApplication.restart(activity)
    }

    /**
     * The gate for an extra file the user may not open, once the gate action is known.
     */
    protected fun gateActionNavigation(
        exception: ExtraFileController.ExtraFileAccessDeniedException
    ): Function<GateAction, NavigationTarget> = Function(exception::toNavigationTarget)

    private companion object {
        const val CONTENT_TAG = "BaseTvActivity.content"
    }
}
