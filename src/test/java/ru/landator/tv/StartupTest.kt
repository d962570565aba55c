package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartupTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun welcomeThenNowPlaying() = compose.tv { host ->
        host.launch()
        compose.onNodeWithText("Начать вещание").assertExists()
        host.screenshot(File("target/test-welcome.png"))
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithText("РАДИО ОНЛАЙН").assertExists()
        host.screenshot(File("target/test-nowplaying.png"))
    }
}
