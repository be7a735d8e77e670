package tv.vhx.home

import androidx.appcompat.app.AppCompatActivity

/**
 * Placeholder for the first commit's HomeActivity (pending/src/main/java/tv/vhx/home/HomeActivity.kt),
 * which does not compile yet; the download notifications open it. Delete this file in the commit
 * that brings that one in.
 */
class HomeActivity : AppCompatActivity()
