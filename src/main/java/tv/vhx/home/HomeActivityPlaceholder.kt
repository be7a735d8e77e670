package tv.vhx.home

import android.content.Intent
import android.view.Menu
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.navigation.NavigationController

/**
 * Placeholder for the first commit's HomeActivity (pending/src/main/java/tv/vhx/home/HomeActivity.kt),
 * which does not compile yet; the download notifications open it, and the screens navigate through
 * it. Delete this file in the commit that brings that one in.
 */
class HomeActivity : AppCompatActivity(), NavigationController {

    /** The real one walks the back stack; the placeholder has no screens behind. */
    fun findFragmentBehind(fragment: Fragment): Fragment? = null

    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, destination, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
    }

    override fun showDialog(dialog: DialogFragment) = dialog.show(supportFragmentManager, dialog.javaClass.name)

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        asyncIntent.observeOn(AndroidSchedulers.mainThread()).subscribe(::startActivity) {}
    }

    /** The real one sets up the cast button; the placeholder has none. */
    fun setUpMediaRouteButton(menu: Menu, mediaRouteMenuItem: Int) = Unit
}
