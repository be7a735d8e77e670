package tv.vhx.interactors.diagnostics

import net.measurementlab.ndt7.android.NDTTest
import net.measurementlab.ndt7.android.models.ClientResponse

import okhttp3.OkHttpClient

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Measures the network speed with [httpClient] by downloading the speed-test path of the app's base URL,
 * and hands the result to the finish callback on the main thread.
 */
class NetworkSpeedTestInteractor(httpClient: OkHttpClient) : NDTTest(httpClient, speedTestUrl()) {

    private var onFinishedCallback: ((ClientResponse?, Throwable?, TestType) -> Unit)? = null

    fun setOnFinishedCallback(callback: (ClientResponse?, Throwable?, TestType) -> Unit) {
        onFinishedCallback = callback
    }

    override fun onFinished(clientResponse: ClientResponse?, error: Throwable?, testType: TestType) {
        // Posted to the UI handler so the callback may touch views; the callback is read when the
        // post runs.
        VHXApplication.uiHandler.post { onFinishedCallback?.invoke(clientResponse, error, testType) }
    }

    private companion object {
        /**
         * Trailing slashes are trimmed, so a base URL with or without them gives exactly one slash
         * before the path. Built once, when the test is created.
         */
        fun speedTestUrl() = VHXApplication.preferences.baseUrl.trimEnd('/') + "/" +
            VHXApplication.context.getString(R.string.diagnostics_speed_test_path)
    }
}
