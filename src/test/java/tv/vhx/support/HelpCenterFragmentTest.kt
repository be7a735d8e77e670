/*
 * Shows HelpCenterFragment, waits for a section and one of its articles, and taps the article. It
 * checks that the help library's ViewArticleActivity is started, then builds that activity from
 * the captured intent and checks the title and body it loads.
 */
package tv.vhx.support

import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.StandInApi
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.awaitValue
import tv.vhx.testing.showInTestActivity
import tv.vhx.testing.withText
import zendesk.support.guide.ViewArticleActivity

@RunWith(RobolectricTestRunner::class)
class HelpCenterFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun theHelpCenterListsItsSectionsAndOpensAnArticle() {
        val fragment = showInTestActivity(HelpCenterFragment.newInstance())
        val screen = fragment.requireView()

        awaitUntil { screen.withText("Getting started") != null && screen.withText("Creating an account") != null }
        // withText matches only shown TextViews that are not edit fields, so the tap goes to the
        // article's row.
        screen.withText("Creating an account")!!.performClick()

        val intent = awaitValue { shadowOf(fragment.requireActivity()).nextStartedActivity }
        // Robolectric records the started activity rather than launching it; only its class name
        // is checked here.
        assertEquals(ViewArticleActivity::class.java.name, intent.component!!.className)
        val article = Robolectric.buildActivity(ViewArticleActivity::class.java, intent).setup().get()
        awaitUntil { article.title == "Creating an account" }
        // The body is read by position: the content view's first child, then that child's first
        // child, which is cast to a TextView.
        val body = ((article.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text
        assertTrue(body.contains("tap Sign up and follow the steps"))
    }
}
