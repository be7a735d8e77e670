package tv.vhx.tablet

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.home.HomeActivity

/**
 * The tablet's home. Tablets use the phone's [HomeActivity]: this opens it with the same extras.
 */
class HomeTabletActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The copied intent keeps its action, data and extras. Only the target class changes.
        startActivity(Intent(intent).setClass(this, HomeActivity::class.java))
        finish()
    }
}
