package ru.landator.tv

import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AudioEffectsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val written = ByteArrayOutputStream()

    /** The 16-bit stereo samples written to the AudioTrack since the last call. */
    private fun takeWritten(): ShortArray = synchronized(written) {
        val shorts = ByteBuffer.wrap(written.toByteArray()).order(LITTLE_ENDIAN).asShortBuffer()
        written.reset()
        ShortArray(shorts.remaining()).also { shorts.get(it) }
    }

    /** RMS(L − R) / RMS(L + R) over the last half second. */
    private fun sideToMid(s: ShortArray): Double {
        val frames = s.size - 44100 until s.size step 2
        fun power(sample: (Int) -> Int) = frames.sumOf { sample(it).toDouble().pow(2) }
        return sqrt(power { s[it] - s[it + 1] } / power { s[it] + s[it + 1] })
    }

    private fun openRetroMix(host: TvHost) {
        host.waitForText("◂")
        // Previous from DEEP HOUSE skips TRANCE STATION, which has no stream.
        host.click(compose.onNodeWithText("◂"))
    }

    @Test
    fun deepHouseIsWidenedAndRetroMixPassesBitExact() = compose.tv { host ->
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(written) { written.write(data) } }
        host.launch()
        host.press(KEYCODE_DPAD_CENTER)
        host.press(KEYCODE_DPAD_CENTER)
        host.waitForText("СЕЙЧАС В ЭФИРЕ · DEEP HOUSE")
        host.settle()
        // The stub's channels are sines of different frequencies (0.5 and 0.3), so side and mid
        // carry the same power: 1.0 at the source. Faded in (0.18 s), widening lifts the side 1.18×.
        assertEquals(1.18, sideToMid(takeWritten()), 0.02)

        openRetroMix(host)
        host.waitForText("СЕЙЧАС В ЭФИРЕ · RETRO MIX")
        host.settle(5)
        takeWritten()
        host.settle()
        val played = takeWritten()
        // The stub's RETRO MIX stream, sample for sample.
        val f = 220.0 + Math.floorMod("http://203.0.113.10:8000/retromix".hashCode(), 441)
        val source = ShortArray(2 * 44100 * 20) { i ->
            val w = 2 * PI * f * (i / 2) / 44100
            Math.round(if (i % 2 == 0) 0.5 * sin(w) * 32767 else 0.3 * sin(1.5 * w) * 32767).toShort()
        }
        val start = (0 until source.size step 2).first { k -> (0..15).all { source[k + it] == played[it] } }
        assertArrayEquals(source.copyOfRange(start, start + played.size), played)
    }

    @Test
    fun vinylNeedsPremiumThenTogglesOnRetroMixAndIsKept() = compose.tv { host ->
        fun settingsOnRetroMix() {
            host.press(KEYCODE_DPAD_CENTER)
            openRetroMix(host)
            host.click(compose.onNodeWithText("⚙  Настройки"))
        }
        host.launch()
        settingsOnRetroMix()
        compose.onNodeWithText("Винил: нужна подписка Premium").assertIsNotEnabled()
        // The session the app keeps for a premium account.
        runBlocking { AccountRepository(host.app).signIn("premium@uralsound.test", "vinyl-2026") }
        host.restart()
        settingsOnRetroMix()
        host.waitForText("Винил: выключено")
        assertFalse(StationAudioEffectState.vinylEnabled)
        host.click(compose.onNodeWithText("Винил: выключено"))
        host.waitForText("Винил: включено")
        assertTrue(StationAudioEffectState.vinylEnabled)
        host.restart()
        settingsOnRetroMix()
        host.waitForText("Винил: включено")
        assertTrue(StationAudioEffectState.vinylEnabled)
    }
}

class StationAudioRulesTest {
    @Test
    fun onlyRetroMixSkipsWideningAndTakesVinylWhenEnabled() {
        // StationAudioProfile(stereoSpatial, vinyl)
        assertEquals(StationAudioProfile(false, true), stationAudioProfile("retro-mix", true))
        assertEquals(StationAudioProfile(false, false), stationAudioProfile("retro-mix", false))
        for (station in radioStations.filter { it.id != "retro-mix" }) {
            assertEquals(StationAudioProfile(true, false), stationAudioProfile(station.id, true))
        }
    }

    /** Two seconds of a sine through VinylDsp, switched on. */
    private fun vinyl(frequency: Double, amplitude: Double) = FloatArray(2 * 44100) {
        (amplitude * sin(2 * PI * frequency * it / 44100)).toFloat()
    }.also { VinylDsp(44100, 1).apply { setEnabled(true) }.process(it, it.size) }

    @Test
    fun vinylLowersHighsAndKeepsFullScaleUnderOne() {
        // Past the 0.35 s fade-in; a 0.5 sine has RMS 0.354.
        val highs = vinyl(8_000.0, 0.5).takeLast(22050)
        assertTrue(sqrt(highs.sumOf { it.toDouble() * it } / highs.size) < 0.25)
        assertTrue(vinyl(80.0, 1.0).maxOf { abs(it) } < 1f)
    }

    @Test
    fun vinylWowMovesTheDelay() {
        // Wow (0.5 Hz) moves the 6 ms delay by up to 0.55 ms: a tone of 40-sample period does not
        // repeat itself half a second later.
        val tone = vinyl(44100 / 40.0, 0.5)
        assertTrue((44100 until 44140).maxOf { abs(tone[it] - tone[it + 22040]) } > 0.2f)
    }
}
