/*
 * Stand-in for M-Lab's ndt7 Android client (net.measurementlab.ndt7.android), a library that no package registry here
 * serves. It is NOT the real ndt7 test: it does not locate an M-Lab server or speak the ndt7 WebSocket protocol. It
 * times a plain HTTP download of the URL it is given, with the OkHttp client it is given, and reports the bytes and
 * the time through onFinished as the real test does. Only the members the app calls are here.
 */
package net.measurementlab.ndt7.android;

import java.io.IOException;
import java.io.InputStream;

import net.measurementlab.ndt7.android.models.AppInfo;
import net.measurementlab.ndt7.android.models.ClientResponse;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class NDTTest {

    /**
     * Only DOWNLOAD here; the real client also has UPLOAD and DOWNLOAD_AND_UPLOAD.
     */
    public enum TestType { DOWNLOAD }

    private final OkHttpClient httpClient;
    private final String downloadUrl;

    /**
     * @param downloadUrl what the download test fetches (the real test finds an M-Lab server instead)
     */
    public NDTTest(OkHttpClient httpClient, String downloadUrl) {
        this.httpClient = httpClient;
        this.downloadUrl = downloadUrl;
    }

    /** Runs the test on a thread of its own; the result comes to {@link #onFinished}. */
    public void startTest(TestType testType) {
        new Thread(() -> download(testType), "ndt7-" + testType.name().toLowerCase()).start();
    }

    /** Called on the test's thread once, with the measurement or with the error that stopped it. */
    public void onFinished(ClientResponse clientResponse, Throwable error, TestType testType) {
    }

    private void download(TestType testType) {
        long start = System.nanoTime();
        long numBytes = 0;
        try (Response response = httpClient.newCall(new Request.Builder().url(downloadUrl).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = body.byteStream()) {
                for (int read; (read = in.read(buffer)) != -1; ) numBytes += read;
            }
        } catch (Throwable error) {
            onFinished(null, error, testType);
            return;
        }
        long elapsedMicros = Math.max(1, (System.nanoTime() - start) / 1000);
        onFinished(new ClientResponse(new AppInfo(elapsedMicros, numBytes)), null, testType);
    }
}
