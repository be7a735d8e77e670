package tv.vhx.util.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.WeakHashMap

/**
 * Loads images from their URLs into image views: downloaded and decoded off the main thread, kept
 * in a small memory cache, and set on the main thread unless the view was given another URL since.
 */
object ImageHelper {

    private val httpClient = OkHttpClient()

    /**
     * Sized in bytes by sizeOf: an eighth of the maximum heap, so a 256 MB heap gives a 32 MB
     * cache.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * One pending request per view, touched only on the main thread.
     */
    private val requests = WeakHashMap<ImageView, Pair<String, Disposable>>()

    /**
     * A blank or null URL clears the view. Must be called on the main thread.
     */
    fun load(imageView: ImageView, url: String?) {
        val pending = requests[imageView]
        // The same URL still loading is left to finish rather than restarted.
        if (pending != null && pending.first == url && !pending.second.isDisposed) return
        // A different URL disposes the earlier request, so its late result cannot replace the new
        // image.
        cancel(imageView)

        if (url.isNullOrBlank()) {
            imageView.setImageDrawable(null)
            return
        }
        cache.get(url)?.let {
            imageView.setImageBitmap(it)
            return
        }

        // Cleared so a recycled view does not show its previous image while this one loads.
        imageView.setImageDrawable(null)
        val disposable = Single.fromCallable { download(url) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap ->
                requests.remove(imageView)
                // Cached under the URL the request was made for.
                cache.put(url, bitmap)
                imageView.setImageBitmap(bitmap)
            }, {
                // A failed image leaves the view empty
                requests.remove(imageView)
            })
        // Stored after subscribe; the result is posted to the main thread, which this call holds,
        // so the callback cannot remove the entry before it is put.
        requests[imageView] = url to disposable
    }

    private fun cancel(imageView: ImageView) {
        requests.remove(imageView)?.second?.dispose()
    }

    private fun download(url: String): Bitmap {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            // A non-2xx reply or an empty body becomes an error, leaving the view empty.
            if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code} for $url")
            val bytes = body.bytes()
            // decodeByteArray returns null for data it cannot decode.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not an image: $url")
        }
    }
}

fun ImageView.loadImage(url: String?) = ImageHelper.load(this, url)
