package ru.landator.tv

import android.view.KeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun TvHost.start() {
        launch()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
    }

    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun TvHost.signIn(email: String, password: String) {
        click(compose.onNodeWithText("Войти"))
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
        click(dialogButton("Войти"))
    }

    private fun TvHost.phone(action: String, userCode: String) {
        val connection = URL(stub.baseUrl() + "/api/device/$action").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("""{"user_code":"$userCode","email":"premium@uralsound.test","password":"vinyl-2026"}""".toByteArray())
        }
        assertEquals(200, connection.responseCode)
    }

    private fun shownUserCode(): String = compose.onAllNodesWithText("Код телевизора:", substring = true)
        .fetchSemanticsNodes().single().config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text
        .substringAfter(": ")

    @Test
    fun premiumSignInShowsTheTrackSurvivesARestartAndSignsOut() = compose.tv { host ->
        host.start()
        host.signIn("premium@uralsound.test", "vinyl-2026")
        host.waitForText("Midnight Tide")
        compose.onNodeWithText("Профиль").assertExists()
        compose.onNodeWithText("Sola Verde").assertExists()
        host.waitFor(hasContentDescription("Обложка текущего трека"))

        host.restart()
        host.press(KeyEvent.KEYCODE_DPAD_CENTER)
        host.waitForText("Профиль")

        host.click(compose.onNodeWithText("Профиль"))
        host.click(dialogButton("Выйти"))
        host.waitForText("Войти")
        compose.onNodeWithText("Midnight Tide").assertDoesNotExist()
    }

    @Test
    fun refusalsShowInTheDialogAndAFreeAccountSeesNoTitles() = compose.tv { host ->
        host.start()
        host.signIn("premium@uralsound.test", "wrong")
        host.waitForText("Неверный email или пароль")
        host.click(dialogButton("Закрыть"))
        host.signIn("", "vinyl-2026")
        host.waitForText("Укажите email")
        host.click(dialogButton("Закрыть"))
        host.signIn("free@uralsound.test", "free-2026")
        host.waitForText("Профиль")
        host.settle()
        compose.onNodeWithText("Midnight Tide").assertDoesNotExist()
    }

    @Test
    fun qrLoginIsApprovedDeniedExpiresAndRenews() = compose.tv { host ->
        host.stub.deviceIntervalSeconds = 1
        host.start()
        host.click(compose.onNodeWithText("Войти"))
        host.click(dialogButton("Мой телефон"))
        host.waitForText("Отсканируйте QR-код приложением на телефоне.")
        compose.onNodeWithContentDescription("QR-код для привязки телевизора").assertExists()
        val firstCode = shownUserCode()
        host.phone("deny", firstCode)
        host.waitForText("Вход отклонён на телефоне.")

        host.stub.deviceLifetimeSeconds = 1
        host.click(dialogButton("Новый код"))
        host.waitForText("Отсканируйте QR-код приложением на телефоне.")
        assertNotEquals(firstCode, shownUserCode())
        host.waitForText("Код истёк. Запросите новый QR-код.")

        host.stub.deviceLifetimeSeconds = 300
        host.click(dialogButton("Новый код"))
        host.waitForText("Отсканируйте QR-код приложением на телефоне.")
        host.phone("approve", shownUserCode())
        host.waitForText("Профиль")
        compose.onNodeWithText("Вход по QR-коду").assertDoesNotExist()

        // A request whose screen has gone is cancelled and leaves the status alone.
        val status = mutableStateOf("")
        runBlocking {
            launch(start = UNDISPATCHED) {
                refreshDeviceAuthorization(AccountRepository(host.app), mutableStateOf(null), status)
            }.cancel()
        }
        assertEquals("", status.value)
    }
}
