/*
 * Shared setup for the Robolectric tests. Stub runs the local radio server as a separate Java
 * process once per test run and records every line it prints as a request. Before each test,
 * HostTest points Api and Prefs at that server; it binds RadioMediaService so that controllers
 * inside the app can reach it, launches MainActivity on request, and tears both down afterwards.
 * Tests wait through waitUntil, which advances the main looper and real time together, so network
 * threads and main-thread callbacks both make progress.
 */
package gr.peldero.tv2radio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.session.MediaLibraryService
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The radio server's stand-in (stubs/RadioServer.java), one process for the test run. */
object Stub {
    /** The requests that the stand-in has logged. */
    val requests = CopyOnWriteArrayList<String>()
    private var process: Process? = null
    private var port = 0
    val base get() = "http://127.0.0.1:$port"

    fun start(): String {
        // Later calls reuse the running process; a new one starts only when none is alive.
        if (process?.isAlive == true) return base
        port = freePort()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the server's single Java source file with the JDK's launcher and passes the port.
        // stderr is merged into stdout so that one reader drains both.
        val p = ProcessBuilder(java, "stubs/RadioServer.java", "$port").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        // readLine blocks until the first line arrives, so start returns only once the server is
        // listening.
        check(out.readLine().startsWith("listening")) { "the stand-in did not start" }
        // A daemon thread keeps reading, so the output never stalls the server or the JVM's exit.
        // Every later line lands in requests, error lines included.
        thread(isDaemon = true) { out.forEachLine { requests += it } }
        // The shutdown hook kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        process = p
        return base
    }

    /**
     * Binds port 0 to get a free number, then closes the socket. Nothing listens there afterwards,
     * which tests use to make loads fail.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }
}

/**
 * The host's part for a test: the stand-in up, the app pointed at it, RadioMediaService created
 * and handed to bindService as Android would, and the main looper driven while waiting.
 */
abstract class HostTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Each call gives a new Prefs, but over the same SharedPreferences file the app uses.
     */
    protected val prefs get() = Prefs(app)
    protected lateinit var service: ServiceController<RadioMediaService>
    protected var screen: ActivityController<MainActivity>? = null

    @Before
    fun host() {
        Api.base = Stub.start()
        prefs.baseUrl = Api.base
        // Clearing the log means each test sees only its own requests.
        Stub.requests.clear()
        // The host's MP3 decoder: Robolectric's device has none, so the stream would not play.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 48000, 1)).build())
            .build())
    }

    @After
    fun leave() {
        // The activity is taken down in lifecycle order before the service.
        screen?.pause()?.stop()?.destroy()
        if (::service.isInitialized) service.destroy()
    }

    protected fun bindService(): RadioMediaService {
        service = Robolectric.buildService(RadioMediaService::class.java).create()
        // onBind is called by hand and its binder registered with the shadow, so the app's own
        // bindService calls reach this service instance.
        val binder = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioMediaService::class.java), binder)
        return service.get()
    }

    protected fun launch(intent: Intent? = null): MainActivity {
        // Binds the service first, unless the test already did.
        if (!::service.isInitialized) bindService()
        // setup() runs the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return screen!!.get()
    }

    /** MainActivity started against the stand-in, once its catalog is listed. */
    protected fun loaded(intent: Intent? = null): MainActivity =
        launch(intent).also { s -> waitUntil("the catalog") { s.rows().isNotEmpty() } }

    /** The list's row of the station named [name]. */
    protected fun MainActivity.row(name: String): View {
        // rows() forces a layout so that the wanted row exists as a child. first throws if no row
        // has that name.
        rows()
        val list = requireViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.requireViewById<TextView>(R.id.name).text == name }
    }

    protected fun MainActivity.chip(name: String): TextView {
        val chips = requireViewById<LinearLayout>(R.id.chips)
        // Every child of the chips layout is taken to be a TextView.
        return (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.first { it.text == name }
    }

    /** Runs the main looper, with its clock following real time, until [done] holds. */
    protected fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline is fifteen seconds of real time.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round advances the looper clock 20 ms and sleeps 20 ms, so posted callbacks run
            // and background threads get time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    protected fun MainActivity.view(id: Int): TextView = requireViewById(id)

    /** The station names in the list's rows, as laid out. */
    protected fun MainActivity.rows(): List<String> {
        val list = requireViewById<RecyclerView>(R.id.list)
        // Measures with 0, an unspecified size, then lays out at 1080 × 20000 so that every row of
        // a full catalog becomes a child. Only rows that were laid out are returned.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(R.id.name).text.toString() }
    }
}
