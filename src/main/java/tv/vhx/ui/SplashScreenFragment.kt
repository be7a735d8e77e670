package tv.vhx.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The brand's logo over the app background, covering the home screen while it starts.
 */
class SplashScreenFragment : Fragment() {

    /**
     * The view is not attached here; the container adds it, while still giving it its layout
     * params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_splash_screen, container, false)
}
