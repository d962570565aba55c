package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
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
    fun welcomeThenNowPlaying() = TvHost().use { host ->
        host.launch()
        compose.onNodeWithText("Начать вещание").assertExists()
        host.screenshot(File("target/test-welcome.png"))
        compose.waitForIdle()
        host.scenarioDebug()
        compose.onRoot().printToLog("TREE")
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.waitForIdle()
        compose.onRoot().printToLog("TREE2")
        compose.onNodeWithText("РАДИО ОНЛАЙН").assertExists()
        host.screenshot(File("target/test-nowplaying.png"))
    }
}
