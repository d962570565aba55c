/*
 * Checks both ways the welcome screen leaves: OK opens the now-playing screen, and with no key
 * pressed it goes by itself.
 */
package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartupTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun okOnTheWelcomeScreenOpensNowPlaying() = compose.tv { host ->
        host.launch()
        host.settle(3)
        compose.onNodeWithText("Начать вещание").assertExists()
        // The stub's release is this build, so no update is offered.
        compose.onNodeWithText("Доступно обновление").assertDoesNotExist()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithText("РАДИО ОНЛАЙН").assertExists()
        // Now playing opens on TECHNO's cover with the play button offered.
        compose.onNodeWithContentDescription("Обложка станции TECHNO").assertExists()
        compose.onNodeWithContentDescription("Воспроизвести").assertExists()
    }

    @Test
    fun theWelcomeScreenHidesItselfAfterSevenSeconds() = compose.tv { host ->
        host.launch()
        // Six seconds of clock and the welcome screen is still up; two more and it is gone, so it
        // hides between 6 and 8 s after launch.
        host.settle(6, stepMillis = 1_000)
        compose.onNodeWithText("Начать вещание").assertExists()
        host.settle(2, stepMillis = 1_000)
        compose.onNodeWithText("РАДИО ОНЛАЙН").assertExists()
    }
}
