package ru.landator.tv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.pressKey
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.landator.tv.stub.RadioApiStub

/**
 * The host's part, as a TV would do it for the app: the stub server, the settings that point the
 * app at it, and the playback service bound when MainActivity asks for it.
 */
class TvHost(private val compose: ComposeTestRule, bindService: Boolean = true) : AutoCloseable {
    val app: Application = ApplicationProvider.getApplicationContext()
    /** A copy of the stub's data, so that a test may change it. */
    val data: Path = Files.createTempDirectory("radio-api").also { copy ->
        val source = Paths.get("stubs/radio-api/data")
        Files.walk(source).forEach { Files.copy(it, copy.resolve(source.relativize(it).toString()), REPLACE_EXISTING) }
    }
    val stub: RadioApiStub = RadioApiStub(data).start(0)
    val service = Robolectric.buildService(RadioPlaybackService::class.java)
    private var scenario: ActivityScenario<MainActivity>? = null

    init {
        // The clock moves only in settle(): a focused text field's cursor blinks for ever.
        compose.mainClock.autoAdvance = false
        app.getSharedPreferences(ServerSettings.PREFERENCES, 0).edit()
            .putString(ServerSettings.RADIO_API_BASE_URL, stub.baseUrl())
            .putString(ServerSettings.STREAM_PROXY_URL, stub.baseUrl() + "/proxy/")
            .commit()
        // Without the service, MainActivity's binding reaches a binder that never answers.
        if (bindService) bindPlaybackService() else bindPlaybackService(Binder())
    }

    fun bindPlaybackService(
        binder: IBinder? = service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
    ) = shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioPlaybackService::class.java), binder)

    fun launch(): ActivityScenario<MainActivity> {
        // A TV has no touch screen: focus follows the D-pad from the start.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** The app closed and started again, as after a reboot of the TV. */
    fun restart() {
        scenario!!.close()
        launch()
    }

    /** One remote key, pressed and released. */
    fun press(keyCode: Int) {
        settle(1)
        // Espresso delivers it to the window in focus, a dialog above the activity included.
        onView(isRoot()).perform(pressKey(keyCode))
        settle(1)
    }

    /** Lets the servers, the player's thread, the main looper and Compose catch up as time passes. */
    fun settle(steps: Int = 10, stepMillis: Long = 100) = repeat(steps) {
        Thread.sleep(100)
        compose.mainClock.advanceTimeBy(stepMillis)
        ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS)
        compose.waitForIdle()
    }

    /** Settles until a node matches, for 200 steps at most. */
    fun waitFor(matcher: SemanticsMatcher, stepMillis: Long = 100) {
        for (step in 0 until 200) {
            if (compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()) return
            settle(1, stepMillis)
        }
        throw AssertionError("${matcher.description} never showed")
    }

    fun waitForText(text: String, stepMillis: Long = 100) = waitFor(hasText(text), stepMillis)

    fun click(node: SemanticsNodeInteraction) {
        node.performClick()
        settle(2)
    }

    /** The whole screen: the activity's window with any dialog window centred above it. */
    fun screenshot(file: File) {
        val windows = WindowManagerGlobal.getInstance().let { global -> global.viewRootNames.map(global::getRootView) }
        val screen = windows.maxBy { it.width * it.height }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The service's own player, behind the app's MediaController. */
    val player get() = service.get().sessions[0].player as ExoPlayer

    override fun close() {
        scenario?.close()
        service.destroy()
        stub.stop()
    }
}

/** A test that runs against the app as the TV host starts it. */
fun ComposeTestRule.tv(bindService: Boolean = true, test: (TvHost) -> Unit) = TvHost(this, bindService).use(test)
