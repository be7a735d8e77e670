/*
 * Gives the home tests an ActivityController that has already been through setup, so they can send
 * it new intents or recreate it.
 */
package tv.vhx.home

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Starts HomeActivity from the launcher's intent. */
fun openHome(): ActivityController<HomeActivity> {
    val context = RuntimeEnvironment.getApplication()
    // Throws if the package declares no launcher activity.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup takes the activity through create, start and resume before it is returned.
    return Robolectric.buildActivity(HomeActivity::class.java, launch).setup()
}
