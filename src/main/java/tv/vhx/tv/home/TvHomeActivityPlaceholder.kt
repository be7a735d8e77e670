package tv.vhx.tv.home

import androidx.appcompat.app.AppCompatActivity

/**
 * Placeholder for the first commit's TvHomeActivity (pending/src/main/java/tv/vhx/tv/home/TvHomeActivity.kt),
 * which does not compile yet; the steps shared by phone and TV name it. Delete this file in the commit
 * that brings that one in.
 */
class TvHomeActivity : AppCompatActivity()
