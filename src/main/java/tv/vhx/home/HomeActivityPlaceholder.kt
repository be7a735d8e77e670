package tv.vhx.home

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Placeholder for the first commit's HomeActivity (pending/src/main/java/tv/vhx/home/HomeActivity.kt),
 * which does not compile yet; the download notifications open it. Delete this file in the commit
 * that brings that one in.
 */
class HomeActivity : AppCompatActivity() {

    /** The real one walks the back stack; the placeholder has no screens behind. */
    fun findFragmentBehind(fragment: Fragment): Fragment? = null
}
