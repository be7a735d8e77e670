package tv.vhx.home

import android.content.Intent
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.extension.debugLog
import tv.vhx.navigation.NavigationController
import tv.vhx.video.VideoDetailsFragment

/**
 * Placeholder for the first commit's HomeActivity (pending/src/main/java/tv/vhx/home/HomeActivity.kt),
 * which does not compile yet; the download notifications open it. Delete this file in the commit
 * that brings that one in.
 */
class HomeActivity : AppCompatActivity(), NavigationController {

    private var onTryPlayAgainListener: VideoDetailsFragment.OnTryAgainListener? = null

    /** The real one walks the back stack; the placeholder has no screens behind. */
    fun findFragmentBehind(fragment: Fragment): Fragment? = null

    /** Screens go over the whole window, each with its back-stack entry. */
    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        val tag = fragmentTag ?: destination.javaClass.name
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, destination, tag)
            .addToBackStack(tag)
            .commitAllowingStateLoss()
    }

    override fun showDialog(dialog: DialogFragment) {
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        asyncIntent
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onSuccess = ::startActivity, onError = { debugLog("Could not start the intent", it) })
    }

    /** The placeholder has no cast button. */
    fun setUpMediaRouteButton(menu: Menu, mediaRouteMenuItem: Int) = Unit

    fun setOnTryAgainListener(onTryAgainListener: VideoDetailsFragment.OnTryAgainListener) {
        onTryPlayAgainListener = onTryAgainListener
    }

    fun removeOnTryAgainListener() {
        onTryPlayAgainListener = null
    }
}
