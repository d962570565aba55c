package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app as a TV would, with Robolectric as the device. It sends
 * the remote keys given in -Dkeys one by one and, after each, prints the texts on screen and saves
 * target/screen-N.png. An example of the host's part, not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = compose.tv { host ->
        host.launch()
        show(host, 0, "start")
        val keys = System.getProperty("keys").orEmpty().split(' ', ',').filter { it.isNotBlank() }
        keys.forEachIndexed { index, key ->
            host.press(KEYS.getValue(key.uppercase()))
            show(host, index + 1, key)
        }
    }

    private fun show(host: TvHost, step: Int, key: String) {
        host.settle()
        val file = File("target/screen-$step.png")
        host.screenshot(file)
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts)
        println("[$step] $key → $file\n    " + texts.joinToString(" | "))
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
            node.children.flatMap(::texts)

    private companion object {
        val KEYS = mapOf(
            "OK" to KeyEvent.KEYCODE_DPAD_CENTER,
            "UP" to KeyEvent.KEYCODE_DPAD_UP,
            "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
            "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT,
            "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "BACK" to KeyEvent.KEYCODE_BACK,
        )
    }
}
