package tv.vhx.tv

import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import tv.vhx.tv.home.TvHomeActivity

/** Starts TvHomeActivity from the Leanback launcher's intent. */
fun openTvHome(): TvHomeActivity {
    val context = RuntimeEnvironment.getApplication()
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
    val activity = context.packageManager.resolveActivity(launch, 0)!!.activityInfo
    return Robolectric.buildActivity(TvHomeActivity::class.java, launch.setClassName(activity.packageName, activity.name)).setup().get()
}
