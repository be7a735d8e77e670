/*
 * Collects device playback and account details and measures download speed, exposing both to the
 * UI as state flows. updateDiagnosticsInfoStateFlow builds a DiagnosticsInfo from codec delivery
 * parameters, a Widevine probe and stored preferences, and then publishes it. The info flow stays
 * null until that first call. startDownloadSpeedTest runs an NDT download test over a
 * short-timeout HTTP client and shows a "calculating" text. Its finish callback later replaces
 * that text with a formatted Mbps figure or a connection error message.
 */
package tv.vhx.tv.home.settings

import android.media.MediaDrm
import android.os.Build

import androidx.lifecycle.ViewModel

import com.google.android.exoplayer2.C
import com.valrebex.player.core.CodecHelper

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.utils.DataConverter

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.interactors.diagnostics.NetworkSpeedTestInteractor

class TVDiagnosticsViewModel : ViewModel() {
    /**
     * Holds an empty string until a speed test has been started.
     */
    private val _networkSpeedStateFlow = MutableStateFlow("")
    private val _diagnosticsInfoStateFlow = MutableStateFlow<DiagnosticsInfo?>(null)

    val networkSpeedStateFlow: StateFlow<String> = _networkSpeedStateFlow
    val diagnosticsInfoStateFlow: StateFlow<DiagnosticsInfo?> = _diagnosticsInfoStateFlow

    private fun getDiagnosticsInfo(): DiagnosticsInfo {
        val deliveryParams = CodecHelper.inferDeliveryParams()

        return DiagnosticsInfo(
            deliveryParams.maxHeight,
            deliveryParams.maxWidth ?: 0,
            deliveryParams.maxFps,
            isHdcpCapable(),
            deliveryParams.codecs,
            VHXApplication.preferences.deviceId,
            deliveryParams.model,
            VHXApplication.version,
            VHXApplication.preferences.userEmail,
            VHXApplication.preferences.userId,
            deliveryParams.osVersion
        )
    }

    // A Widevine MediaDrm that can be opened counts as HDCP capable
    private fun isHdcpCapable() = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            MediaDrm(C.WIDEVINE_UUID).let {
                it.release()
            }
        } else {
            // The session is released at once, because only whether it can be constructed matters.
            MediaDrm(C.WIDEVINE_UUID).release()
        }
        true
    } catch (e: Exception) {
        // Any exception while opening the DRM, such as an unsupported scheme, counts as not HDCP
        // capable.
        false
    }

    fun updateDiagnosticsInfoStateFlow() {
        _diagnosticsInfoStateFlow.value = getDiagnosticsInfo()
    }

    fun startDownloadSpeedTest() {
        NetworkSpeedTestInteractor(createHttpClient()).apply {
            startTest(NDTTest.TestType.DOWNLOAD)
            // The result may be null, in which case null is passed into the formatted speed
            // string.
            setOnFinishedCallback { result, exception, _ ->
                _networkSpeedStateFlow.value =
                    VHXApplication.context.getString(
                        R.string.settings_option_diagnostics_tv_network_speed,
                        result?.let { DataConverter.convertToMbps(it) }
                    )
                // When the test fails, the error message overwrites the speed text set just above,
                // so the error is what stays visible.
                exception?.run {
                    printStackTrace()
                    _networkSpeedStateFlow.value =
                        VHXApplication.context.getString(R.string.general_errors_connection_issue_message_error)
                }
            }
        }

        // Shows a placeholder while the test is running, until the finish callback replaces it.
        _networkSpeedStateFlow.value =
            VHXApplication.context.getString(R.string.settings_option_diagnostics_tv_network_calculating)
    }

    /**
     * Each timeout defaults to 10 seconds, and the logging interceptor at level NONE adds no log
     * output.
     */
    private fun createHttpClient(connectTimeOut: Long = 10L, readTimeOut: Long = 10L, writeTimeOut: Long = 10L) =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }.run {
            OkHttpClient.Builder()
                .connectTimeout(connectTimeOut, TimeUnit.SECONDS)
                .readTimeout(readTimeOut, TimeUnit.SECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                .addInterceptor(this)
                .build()
        }

    /**
     * Every field is mutable and has a default except codecs, which must always be supplied.
     */
    data class DiagnosticsInfo(
        var maxHeight: Int = 0,
        var maxWidth: Int = 0,
        var maxFrameRate: Int = 0,
        var isHDCPCapable: Boolean = false,
        var codecs: String,
        var deviceId: String? = null,
        var deviceModel: String? = null,
        var appVersion: String? = null,
        var userEmail: String? = null,
        var userID: String? = null,
        var osVersion: String? = null,
    )

    enum class VideoCodecFormat(val value: String) {
        HEVC("video/hevc"),
        MPEG4("video/mpeg4"),
        AVC("video/avc");

        companion object {
            /**
             * Returns null when no value matches exactly, so "video/avc" gives AVC and "video/vp9"
             * gives null.
             */
            fun from(name: String) = values().find { it.value == name }
        }
    }
}
