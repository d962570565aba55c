package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun okOnTheFirstCardPlaysDeepHouse() = TvHost(compose).use { host ->
        host.launch()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.waitForText("СЕЙЧАС В ЭФИРЕ · DEEP HOUSE")
        assertTrue(host.player.isPlaying)
    }
}
