/*
 * Loads station logos into ImageViews. A cache hit or a blank url is shown at once; otherwise a
 * two-thread pool downloads and decodes the image and posts the result back to the main thread.
 * The main thread caches the bitmap and shows it only if the view still asks for that url. init
 * must run before anything is cached: until then every load downloads and nothing is kept.
 */
package gr.peldero.tv2radio

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors

/** Station logos: fetched off the main thread through Api.open, kept in a small memory cache. */
object ImageLoader {
    private val worker = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private var cache: LruCache<String, Bitmap>? = null

    fun init(context: Context) {
        // Later calls keep the first cache, so its size is set by the first context passed in.
        if (cache != null) return
        // A sixteenth of the memory class, the heap the system gives the app.
        val heap = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass
        // Example: a memory class of 192 MB gives 192 × 1024 × 1024 / 16 = 12,582,912 bytes.
        // sizeOf counts each bitmap's bytes, so a 64 × 64 ARGB_8888 logo uses 16,384 of them.
        cache = object : LruCache<String, Bitmap>(heap * 1024 * 1024 / 16) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }
    }

    /** Shows [url]'s image in [view]; a blank url clears it. */
    fun load(url: String, view: ImageView) {
        // The view remembers the last url asked for, so a recycled row drops a late logo of
        // another station.
        view.tag = url
        val hit = cache?.get(url)
        // Setting null on a miss clears whatever a recycled view showed until the download ends.
        view.setImageBitmap(hit)
        if (hit != null || url.isBlank()) return
        worker.execute {
            // Any failure, in the network or in decoding, becomes null. A null is never cached, so
            // the next load of the url tries again.
            val bmp = runCatching { fetch(url) }.getOrNull()
            main.post {
                if (bmp != null) cache?.put(url, bmp)
                if (view.tag == url) view.setImageBitmap(bmp)
            }
        }
    }

    private fun fetch(url: String): Bitmap? {
        val c = Api.open(url)
        return try {
            // decodeStream gives null for data it cannot decode. The connection is released after
            // the stream closes, even when an error is thrown.
            c.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            c.disconnect()
        }
    }
}
