package tv.vhx.ui.access

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import io.sentry.Sentry
import org.robolectric.Robolectric
import tv.vhx.R
import tv.vhx.TestActivity

/** Opens [gate] in a TestActivity's gate container, as HomeActivity opens a gate. */
fun openGate(gate: GateFragment): FragmentActivity {
    val activity = Robolectric.buildActivity(TestActivity::class.java).setup().get()
    // The gate is added into R.id.gate_container, so the content view must carry that id.
    activity.setContentView(FrameLayout(activity).apply { id = R.id.gate_container })
    activity.supportFragmentManager.beginTransaction().add(R.id.gate_container, gate).addToBackStack(null).commit()
    return activity
}

/** The user analytics (Sentry) was last told about. */
fun analyticsUserId(): String? {
    var id: String? = null
    // Stays null when no user is set on the scope.
    Sentry.configureScope { id = it.user?.id }
    return id
}
