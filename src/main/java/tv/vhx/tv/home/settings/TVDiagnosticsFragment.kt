package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.databinding.FragmentTvDiagnosticsBinding

/**
 * The TV's diagnostics screen: what the device can play, who is signed in, the measured network speed,
 * and the button that starts or stops a debug logging session.
 */
class TVDiagnosticsFragment : Fragment() {

    private val viewModel: TVDiagnosticsViewModel by viewModels()
    private var binding: FragmentTvDiagnosticsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTvDiagnosticsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a binding there is no view to fill.
        val binding = binding ?: return

        // Hidden when there is no sentry client. The label is read again after each click, since a
        // click may change it.
        binding.loggingButton.setTitle(AnalyticsClient.sentry?.loggingButtonLabel)
        binding.loggingButton.isVisible = AnalyticsClient.sentry != null
        binding.loggingButton.setOnClickListener {
            AnalyticsClient.sentry?.onLoggingButtonClicked()
            binding.loggingButton.setTitle(AnalyticsClient.sentry?.loggingButtonLabel)
        }
        // Focus starts on the logging button, the screen's only focusable view.
        binding.loggingButton.requestFocus()

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Both collectors run side by side and stop whenever the view drops below STARTED.
                launch {
                    // Nothing is shown until the info exists.
                    viewModel.diagnosticsInfoStateFlow.filterNotNull().collect { show(binding, it) }
                }
                launch {
                    viewModel.networkSpeedStateFlow.collect { binding.tvNetworkSpeed.text = it }
                }
            }
        }

        // The info is gathered again on every view creation.
        viewModel.updateDiagnosticsInfoStateFlow()
        // The view model outlives the view, so a speed test already run or running is not started again.
        if (viewModel.networkSpeedStateFlow.value.isEmpty()) viewModel.startDownloadSpeedTest()
    }

    private fun show(binding: FragmentTvDiagnosticsBinding, info: TVDiagnosticsViewModel.DiagnosticsInfo) = with(binding) {
        tvMaxHeight.text = getString(R.string.settings_option_diagnostics_tv_max_height, info.maxHeight)
        tvMaxWidth.text = getString(R.string.settings_option_diagnostics_tv_max_width, info.maxWidth)
        tvMaxFps.text = getString(R.string.settings_option_diagnostics_tv_max_fps, info.maxFrameRate)
        tvHdcpCapable.text = getString(
            R.string.settings_option_diagnostics_tv_hdcp_capable,
            getString(if (info.isHDCPCapable) R.string.general_yes_text else R.string.general_no_text)
        )
        tvCodecs.text = getString(R.string.settings_option_diagnostics_tv_codecs, info.codecs)
        // A missing id or version shows as an empty value beside its label.
        tvDeviceId.text = getString(R.string.settings_option_diagnostics_tv_device_id, info.deviceId.orEmpty())
        tvModel.text = getString(R.string.settings_option_diagnostics_tv_model, info.deviceModel.orEmpty())
        tvAppVersion.text = getString(R.string.settings_option_diagnostics_tv_app_version, info.appVersion.orEmpty())
        tvOsVersion.text = getString(R.string.settings_option_diagnostics_tv_os_version, info.osVersion.orEmpty())
        // Signed out, there is no email or user id to show, so their rows go with their labels.
        tvEmail.text = info.userEmail
        tvEmail.isVisible = info.userEmail != null
        tvEmailLabel.isVisible = info.userEmail != null
        tvUserId.text = info.userID
        tvUserId.isVisible = info.userID != null
        tvUserIdLabel.isVisible = info.userID != null
    }

    /**
     * The logging button is the screen's only focusable view: a D-pad press that reaches the activity
     * while it lacks focus gives it focus back. Returns whether the key was used.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val loggingButton = binding?.loggingButton ?: return false
        // Up, down, left, right and center, key codes 19 to 23.
        val isDpad = keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER
        // Keys that are not D-pad keys, or arrive while the button is focused or hidden, are left
        // to the activity.
        if (!isDpad || loggingButton.hasFocus() || !loggingButton.isVisible) return false
        return loggingButton.requestFocus()
    }

    override fun onDestroyView() {
        // Cleared before super, so no caller finds a binding for a view being torn down.
        binding = null
        super.onDestroyView()
    }
}
