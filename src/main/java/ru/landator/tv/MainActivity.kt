/*
 * Runs the TV screen. A Compose root screen draws three observable states (playback connection,
 * welcome banner and update offer) and calls back into the activity for its retry, install and
 * dismiss actions. On create, the activity schedules the welcome banner to hide and starts an
 * asynchronous MediaController connection to RadioPlaybackService, guarded by a timeout on the
 * same main-thread handler. Each start looks for a newer release in a main-thread coroutine scope,
 * and installUpdate downloads that release with progress before handing the file to the installer.
 * onDestroy cancels the scope, removes pending callbacks and releases the pending future.
 */
package ru.landator.tv

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val startupHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed update job from cancelling the scope, and Main.immediate
     * keeps every state write on the UI thread.
     */
    private val updateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val updateChecker by lazy { TvUpdateChecker(this) }

    /**
     * These holders are read inside setContent, so each write recomposes TvRootScreen.
     */
    private val playbackState = mutableStateOf<PlaybackState>(PlaybackState.Connecting)
    private val welcomeVisible = mutableStateOf(true)
    private val updateState = mutableStateOf<TvUpdateState>(TvUpdateState.None)

    /**
     * Marks the current connection attempt, and listeners and timeouts compare their own future
     * with it by reference.
     */
    private var controllerFuture: Future<MediaController>? = null
    private var connectionTimeout: Runnable? = null
    private var welcomeTimeout: Runnable? = null
    /**
     * Version code the user declined, held only in memory for this activity instance and 0 until a
     * dismissal.
     */
    private var dismissedVersionCode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            TvRootScreen(
                playbackState = playbackState.value,
                welcomeVisible = welcomeVisible.value,
                updateState = updateState.value,
                onInstallUpdate = ::installUpdate,
                onDismissUpdate = ::dismissUpdate,
                onDismissWelcome = ::dismissWelcome,
                onRetry = ::connectToPlaybackService,
            )
        }

        welcomeTimeout = Runnable { dismissWelcome() }
        // The Runnable is kept so that dismissWelcome can cancel it when the banner is closed
        // early.
        startupHandler.postDelayed(welcomeTimeout!!, WELCOME_DURATION_MS)

        connectToPlaybackService()
    }

    override fun onStart() {
        super.onStart()
        checkForTvUpdate()
    }

    private fun checkForTvUpdate() {
        // While a download runs, the check is skipped so that the progress state is not replaced.
        if (updateState.value is TvUpdateState.Downloading) return

        updateScope.launch {
            // Any failure of findUpdate, or a null result, ends the check without changing the
            // state.
            val release = runCatching { updateChecker.findUpdate() }.getOrNull() ?: return@launch
            if (isFinishing || isDestroyed) return@launch
            // Once version 42 has been dismissed, a later check that finds 42 shows nothing, while
            // 43 is still offered.
            if (release.versionCode == dismissedVersionCode) return@launch
            // State is checked again here because it may have changed while findUpdate was
            // suspended.
            if (updateState.value is TvUpdateState.Available || updateState.value is TvUpdateState.Downloading) return@launch
            updateState.value = TvUpdateState.Available(release)
        }
    }

    private fun installUpdate(release: TvRelease) {
        if (updateState.value is TvUpdateState.Downloading) return
        updateState.value = TvUpdateState.Downloading(release, percent = null)

        updateScope.launch {
            try {
                val apk = updateChecker.download(release) { progress ->
                    updateState.value = TvUpdateState.Downloading(release, progress)
                }
                val installerOpened = TvUpdateInstaller.install(this@MainActivity, apk)
                // If the installer could not be opened, the offer is shown again so that the user
                // can retry.
                updateState.value = if (installerOpened) {
                    TvUpdateState.None
                } else {
                    TvUpdateState.Available(release)
                }
            } catch (error: Exception) {
                Log.e(TAG, "Unable to prepare the TV update", error)
                updateState.value = TvUpdateState.Failed(
                    release,
                    error.message ?: "Не удалось скачать обновление",
                )
            }
        }
    }

    private fun dismissUpdate() {
        // A running download cannot be dismissed.
        if (updateState.value is TvUpdateState.Downloading) return
        val currentUpdate = updateState.value
        if (currentUpdate is TvUpdateState.Available) {
            dismissedVersionCode = currentUpdate.release.versionCode
        }
        // Clearing a Failed state records no version, so the same release can be offered again on
        // the next start.
        updateState.value = TvUpdateState.None
    }

    private fun dismissWelcome() {
        // The timeout also calls this method, and removing a callback that has already run has no
        // effect.
        welcomeTimeout?.let(startupHandler::removeCallbacks)
        welcomeTimeout = null
        welcomeVisible.value = false
    }

    private fun connectToPlaybackService() {
        // A retry cancels the previous attempt's timeout before it starts a new one.
        connectionTimeout?.let(startupHandler::removeCallbacks)
        connectionTimeout = null

        playbackState.value = PlaybackState.Connecting
        val sessionToken = SessionToken(
            this,
            ComponentName(this, RadioPlaybackService::class.java),
        )
        val future = MediaController.Builder(this, sessionToken).buildAsync()
        controllerFuture = future
        val timeout = Runnable {
            // The timeout acts only while its own future is still the current one.
            if (controllerFuture !== future || isFinishing || isDestroyed) return@Runnable
            Log.e(TAG, "Timed out connecting to the playback service")
            controllerFuture = null
            connectionTimeout = null
            runCatching { MediaController.releaseFuture(future) }
            playbackState.value = PlaybackState.Failed
        }
        connectionTimeout = timeout
        startupHandler.postDelayed(timeout, PLAYBACK_CONNECTION_TIMEOUT_MS)

        future.addListener(
            {
                // A superseded or late connection is released instead of being used.
                if (controllerFuture !== future || isFinishing || isDestroyed) {
                    runCatching { MediaController.releaseFuture(future) }
                    return@addListener
                }
                // Once the connection has completed, successfully or not, the timeout is no longer
                // needed.
                connectionTimeout?.let(startupHandler::removeCallbacks)
                connectionTimeout = null
                try {
                    val repository = AccountRepository(applicationContext)
                    // get() returns at once because the listener runs after completion, and it
                    // throws if the connection failed.
                    val controller = future.get()
                    playbackState.value = PlaybackState.Ready(repository, controller)
                } catch (error: Exception) {
                    Log.e(TAG, "Unable to connect to the playback service", error)
                    runCatching { MediaController.releaseFuture(future) }
                    controllerFuture = null
                    playbackState.value = PlaybackState.Failed
                }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    override fun onDestroy() {
        updateScope.cancel()
        connectionTimeout?.let(startupHandler::removeCallbacks)
        welcomeTimeout?.let(startupHandler::removeCallbacks)
        // releaseFuture releases the controller if it is connected, or cancels the connection if
        // it is still pending.
        controllerFuture?.let(MediaController::releaseFuture)
        connectionTimeout = null
        welcomeTimeout = null
        controllerFuture = null
        super.onDestroy()
    }

    /**
     * Durations are in milliseconds: 7 seconds for the welcome banner and 12 seconds for the
     * connection timeout.
     */
    private companion object {
        const val TAG = "UralsoundTv"
        const val WELCOME_DURATION_MS = 7_000L
        const val PLAYBACK_CONNECTION_TIMEOUT_MS = 12_000L
    }
}
