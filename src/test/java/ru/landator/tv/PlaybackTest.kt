/*
 * Drives the app through TvHost as a TV remote would, with key presses and clicks, and checks both
 * the screen and the state of the playback service's own ExoPlayer. Each test runs inside
 * compose.tv, which starts a fresh stub server, points the app's settings at it, binds the service
 * unless told not to, and shuts all of it down at the end. Every test launches the app and presses
 * OK first to leave the welcome screen. Waits go through TvHost.settle and waitForText, which
 * advance the Compose clock and the main looper step by step, since the clock never moves on its
 * own.
 */
package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.landator.tv.stub.RadioApiStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The playing station's id, read from the service's player rather than from the screen; null
     * while no item is set.
     */
    private fun TvHost.playingStation() = player.currentMediaItem?.mediaId

    @Test
    fun playPauseVolumeAndNeighbours() = compose.tv { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.click(compose.onNodeWithContentDescription("Воспроизвести"))
        // Shown only while the service's player reports that it plays.
        host.waitForText("СЕЙЧАС В ЭФИРЕ · DEEP HOUSE")
        host.click(compose.onNodeWithContentDescription("Пауза"))
        host.waitForText("Эфир приостановлен")
        assertFalse(host.player.playWhenReady)

        // The remote: DOWN from the DEEP HOUSE card reaches ▸, RIGHT the slider, LEFT lowers one stop.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN)
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        host.press(KeyEvent.KEYCODE_DPAD_LEFT)
        host.settle(3)
        // settle(3) lets the volume change reach the service's player before it is read.
        assertEquals(0.95f, host.player.volume, 0.001f)

        // Previous from the first station wraps round past TRANCE STATION, and next comes back.
        host.click(compose.onNodeWithText("◂"))
        host.waitForText("RETRO MIX")
        assertEquals("retro-mix", host.playingStation())
        host.click(compose.onNodeWithText("▸"))
        host.settle(3)
        assertEquals("deep-house", host.playingStation())
    }

    @Test
    fun carouselCardsPlayButTranceStationIsComingSoon() = compose.tv { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.waitForText("СЕЙЧАС В ЭФИРЕ · TECHNO")
        repeat(7) { host.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        compose.onNodeWithText("СКОРО").assertExists()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.settle(3)
        assertEquals("techno", host.playingStation())
        assertTrue(host.player.playWhenReady)
    }

    @Test
    fun backOpensTheOverviewWherePickingAStationPlaysIt() = compose.tv { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Выберите волну").assertExists()
        host.click(compose.onNodeWithText("DANCE"))
        host.waitForText("СЕЙЧАС В ЭФИРЕ · DANCE")
        // The station shown as DANCE has the id edm.
        assertEquals("edm", host.playingStation())
        host.press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Выберите волну").assertExists()
        host.click(compose.onNodeWithText("▶"))
        compose.onNodeWithText("РАДИО ОНЛАЙН").assertExists()
    }

    @Test
    fun aLostStreamIsReportedAndRetried() = compose.tv { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.waitForText("СЕЙЧАС В ЭФИРЕ · DEEP HOUSE")
        // The port is kept so that the restarted stub listens where the saved settings still
        // point.
        val port = host.stub.port()
        host.stub.stop()
        // Steps of 1 s let up to 200 s of clock pass while the app notices the lost stream.
        host.waitForText("Связь прервана — переподключаемся…", stepMillis = 1_000)
        val restarted = RadioApiStub(host.data).start(port)
        try {
            host.waitForText("СЕЙЧАС В ЭФИРЕ · DEEP HOUSE")
        } finally {
            // TvHost.close stops only its own first stub, so this one is stopped here.
            restarted.stop()
        }
    }

    @Test
    fun withoutThePlaybackServiceTheAppOffersARetry() = compose.tv(bindService = false) { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // 13 steps of 1 s let 13 s of clock pass, long enough for the app to give up on the binder
        // that never answers.
        host.settle(13, stepMillis = 1_000)
        compose.onNodeWithText("Не удалось запустить плеер").assertExists()
        // The real service is bound before the retry, so the retry finds it.
        host.bindPlaybackService()
        host.click(compose.onNodeWithText("Повторить"))
        host.waitForText("РАДИО ОНЛАЙН")
    }
}
