/*
 * Builds the TV radio screen around a shared MediaController and keeps its state in remembered
 * Compose values that both the screens and several effects read and write. Separate effects apply
 * the current station's audio profile to the player, poll the server while a QR device login is
 * pending, check for an existing session, refresh station metadata on a timer and load cover art
 * whenever the cover URL changes. A player listener writes the playing flag, the station index and
 * the status back into the same state objects, so player events and UI actions stay in step.
 * Either the now-playing screen or the station overview is shown, with the settings, login and QR
 * dialogs layered on top.
 */
package ru.landator.tv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Metadata is fetched again every 20 000 ms, so track and premium changes show up within about 20
 * seconds.
 */
private const val METADATA_REFRESH_MS = 20_000L
/**
 * The stored vinyl choice has an effect only while the account is premium, as
 * effectiveVinylEnabled shows.
 */
private const val PREF_VINYL_EFFECT = "vinyl_effect_enabled"

@Composable
fun UralsoundApp(account: AccountRepository, player: MediaController) {
    val applicationContext = LocalContext.current.applicationContext
    val preferences = remember(applicationContext) {
        applicationContext.getSharedPreferences("audio-settings", Context.MODE_PRIVATE)
    }
    var vinylEffectEnabled by remember {
        // The preference is read only once, on first composition; later changes are written back
        // by the settings dialog callback.
        mutableStateOf(preferences.getBoolean(PREF_VINYL_EFFECT, false))
    }
    // This state, like the other *State values, is kept as a State object as well as a delegated
    // var because it is passed whole to PlayerListener or to the login helpers, which write to it
    // directly.
    val stationIndexState = remember { mutableIntStateOf(0) }
    var stationIndex by stationIndexState
    // Seeded once from the controller; after that only PlayerListener keeps it current.
    val playingState = remember { mutableStateOf(player.isPlaying) }
    var playing by playingState
    // Held as state so the slider follows every change; the player's own volume is not observable.
    var volume by remember { mutableFloatStateOf(player.volume) }
    val statusState = remember { mutableStateOf("Выберите станцию и нажмите «Слушать»") }
    var status by statusState
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loginStatus = remember { mutableStateOf("") }
    val signedInState = remember { mutableStateOf(false) }
    var signedIn by signedInState
    var premium by remember { mutableStateOf(false) }
    // first is the track title and second its artist line; null falls back to the station's name
    // and description.
    var currentTrack by remember { mutableStateOf<Pair<String, String>?>(null) }
    var currentCoverUrl by remember { mutableStateOf<String?>(null) }
    var currentCoverArt by remember { mutableStateOf<TrackArtwork?>(null) }
    val loginOpenState = remember { mutableStateOf(false) }
    var loginOpen by loginOpenState
    var audioSettingsOpen by remember { mutableStateOf(false) }
    var qrLoginOpen by remember { mutableStateOf(false) }
    // Non-null only while a device code is being shown and polled; setting it to null changes the
    // polling effect's key and stops the loop.
    val qrAuthorizationState = remember { mutableStateOf<TvDeviceAuthorization?>(null) }
    var qrAuthorization by qrAuthorizationState
    val qrStatusState = remember {
        mutableStateOf("Подготовьте телефон с приложением URALSOUND FM")
    }
    var qrStatus by qrStatusState
    var nowPlayingMode by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // radioStations is indexed directly, so stationIndex must stay within the list; selectStation
    // maps an unknown station to 0.
    val station = radioStations[stationIndex]
    // Vinyl needs both the saved preference and premium, and premium starts false, so vinyl stays
    // off until the first metadata response reports premium.
    val effectiveVinylEnabled = vinylEffectEnabled && premium
    val audioProfile = stationAudioProfile(station.id, effectiveVinylEnabled)

    // Runs again on each profile change, so switching station or vinyl setting updates the global
    // effect flags before the player's audio attributes.
    LaunchedEffect(player, audioProfile) {
        StationAudioEffectState.stereoSpatialEnabled = audioProfile.stereoSpatial
        StationAudioEffectState.vinylEnabled = audioProfile.vinyl
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setSpatializationBehavior(
                if (audioProfile.stereoSpatial) C.SPATIALIZATION_BEHAVIOR_AUTO
                else C.SPATIALIZATION_BEHAVIOR_NEVER
            )
            .build()
        // The command check and runCatching keep a controller that rejects audio attributes from
        // crashing the effect; the flags above are still set.
        if (player.isCommandAvailable(Player.COMMAND_SET_AUDIO_ATTRIBUTES)) {
            runCatching { player.setAudioAttributes(attributes, true) }
        }
    }

    // Polls the server until the phone approves, denies or the code expires.
    LaunchedEffect(qrAuthorization?.deviceCode, qrLoginOpen) {
        // The effect restarts whenever the device code or the dialog's visibility changes and
        // exits at once if there is no code or the dialog is closed.
        val authorization = qrAuthorization ?: return@LaunchedEffect
        if (!qrLoginOpen) return@LaunchedEffect
        // Both values are clamped to at least 1 second. For example, interval 5 and expiry 300
        // allow at most about 60 polls, and each SlowDown adds 5 seconds, so 5 becomes 10 and then
        // 15.
        var intervalSeconds = authorization.intervalSeconds.coerceAtLeast(1)
        val deadline = System.currentTimeMillis() +
            authorization.expiresInSeconds.coerceAtLeast(1) * 1_000L
        while (System.currentTimeMillis() < deadline) {
            // The wait comes before the first poll, so the server is first asked one interval
            // after the code appears.
            delay(intervalSeconds * 1_000L)
            // A failed request becomes null, which only updates the message and keeps polling
            // until the deadline.
            val poll = runCatching {
                account.pollDeviceAuthorization(authorization.deviceCode)
            }.getOrNull()
            when (poll) {
                null -> qrStatus = "Нет связи с сервером. Повторяем проверку…"
                DeviceAuthorizationPoll.Pending -> {
                    qrStatus = "Ожидаем подтверждение на телефоне…"
                }
                DeviceAuthorizationPoll.SlowDown -> {
                    intervalSeconds += 5
                    qrStatus = "Ожидаем подтверждение на телефоне…"
                }
                is DeviceAuthorizationPoll.Approved -> {
                    // Login counts as done only if the session can be read back after the token is
                    // saved; any exception counts as failure.
                    val loginOk = runCatching {
                        account.saveDeviceSessionToken(poll.accessToken)
                        account.currentSession() != null
                    }.getOrDefault(false)
                    signedIn = loginOk
                    qrStatus = if (loginOk) {
                        "Телевизор подключён"
                    } else {
                        "Не удалось завершить вход"
                    }
                    if (loginOk) {
                        qrLoginOpen = false
                        loginOpen = false
                        status = "Вход выполнен"
                    }
                    // Clearing the code on success or failure removes the QR image, so a new code
                    // must be requested to try again.
                    qrAuthorization = null
                    return@LaunchedEffect
                }
                DeviceAuthorizationPoll.Expired -> {
                    qrStatus = "Код истёк. Запросите новый QR-код."
                    qrAuthorization = null
                    return@LaunchedEffect
                }
                DeviceAuthorizationPoll.Denied -> {
                    qrStatus = "Вход отклонён на телефоне."
                    qrAuthorization = null
                    return@LaunchedEffect
                }
            }
        }
        // Reached when the deadline passes with only Pending, SlowDown or failed polls.
        qrStatus = "Код истёк. Запросите новый QR-код."
        qrAuthorization = null
    }

    LaunchedEffect(Unit) {
        // Runs once; if the session check throws, the app treats the user as signed out.
        signedIn = runCatching { account.currentSession() != null }.getOrDefault(false)
    }

    // Restarts on a station change or a sign-in change, so premium and track data follow the
    // current session. A failed fetch keeps the previous values, and the loop ends only when a key
    // changes or the screen leaves composition.
    LaunchedEffect(station.id, signedIn) {
        // Clears the old station's cover before the first fetch for the new key.
        currentCoverUrl = null
        currentCoverArt = null
        while (true) {
            runCatching { account.metadata(station.id) }.onSuccess {
                premium = it.premium
                currentTrack = visibleTrack(it)
                currentCoverUrl = it.coverUrl
            }
            delay(METADATA_REFRESH_MS)
        }
    }

    LaunchedEffect(station.id, currentCoverUrl) {
        val coverUrl = currentCoverUrl
        // A null URL clears the artwork; otherwise the artwork is fetched again for each new URL.
        currentCoverArt =
            if (coverUrl == null) null
            else account.loadTrackArtwork(coverUrl)
    }

    // The listener is tied to this controller; the returned disposable is what Compose runs when
    // the player changes or the screen is disposed.
    DisposableEffect(player) {
        val listener = PlayerListener(playingState, stationIndexState, statusState, player)
        player.addListener(listener)
        PlayerListenerDisposable(player, listener)
    }

    val nowPlayingTitle = currentTrack?.first ?: station.name
    val nowPlayingDescription = currentTrack?.second ?: station.description

    fun selectStation(target: RadioStation) {
        // indexOf gives -1 for a station not in the list, which is coerced to the first station.
        val targetIndex = radioStations.indexOf(target).coerceAtLeast(0)
        stationIndex = targetIndex
        // An unplayable station is still selected and shown, but only the status message changes.
        if (target.isPlayable) {
            scope.launch { playStation(player, target) }
        } else {
            status = "Станция скоро появится"
        }
    }

    fun switchStation(offset: Int) {
        val nextIndex = adjacentPlayableStationIndex(
            stations = radioStations,
            currentIndex = stationIndex,
            direction = offset
        )
        // A null result means there is no playable station in that direction, and the selection
        // stays as it is.
        nextIndex?.let { selectStation(radioStations[it]) }
    }

    fun startQrLogin() {
        // The phone button opens the QR flow in place of the login dialog. The old code is dropped
        // so its polling stops.
        loginOpen = false
        // The old code is cleared before fetching, and fetchDeviceAuthorization writes the new one
        // into qrAuthorizationState, which starts the polling effect.
        qrLoginOpen = true
        qrAuthorization = null
        qrStatus = "Получаем QR-код…"
        scope.launch {
            fetchDeviceAuthorization(account, qrAuthorizationState, qrStatusState)
        }
    }

    fun signIn() {
        scope.launch {
            // performSignIn reports through loginStatus and sets signedIn and loginOpen itself
            // through the State objects passed in.
            performSignIn(
                status = loginStatus,
                account = account,
                email = email,
                password = password,
                signedIn = signedInState,
                loginOpen = loginOpenState
            )
        }
    }

    // nowPlayingMode starts as true, so the app opens on the now-playing screen.
    if (nowPlayingMode) {
        // Volume goes to both the controller and the local state, because the slider reads only
        // the local copy.
        TvNowPlayingScreen(
            artist = nowPlayingDescription,
            isPlaying = playing,
            onCollapse = { nowPlayingMode = false },
            onNextStation = { switchStation(1) },
            onOpenSettings = { audioSettingsOpen = true },
            onOpenLogin = { loginOpen = true },
            onPlayPause = {
                if (station.isPlayable) togglePlayback(player, station)
                else status = "Станция скоро появится"
            },
            onPreviousStation = { switchStation(-1) },
            onStartStation = { selectStation(it) },
            onVolumeChange = {
                player.volume = it
                volume = it
            },
            playbackStatus = status,
            stationIndex = stationIndex,
            showAccountControls = signedIn,
            station = station,
            title = nowPlayingTitle,
            artwork = currentCoverArt,
            volume = volume
        )
    } else {
        // Choosing a station here also switches back to the now-playing screen.
        TvStationOverview(
            isPlaying = playing,
            onExpandPlayer = { nowPlayingMode = true },
            onOpenSettings = { audioSettingsOpen = true },
            onOpenLogin = { loginOpen = true },
            onSelectStation = {
                selectStation(it)
                nowPlayingMode = true
            },
            selectedStation = station,
            signedIn = signedIn
        )
    }

    if (audioSettingsOpen) {
        TvAudioSettingsDialog(
            station = station,
            vinylEnabled = vinylEffectEnabled,
            premium = premium,
            onDismiss = { audioSettingsOpen = false },
            onVinylEnabledChange = { enabled ->
                if (premium) {
                    // Changes are ignored unless premium; apply() saves the preference without
                    // blocking the UI.
                    vinylEffectEnabled = enabled
                    preferences.edit().putBoolean(PREF_VINYL_EFFECT, enabled).apply()
                }
            }
        )
    }

    if (loginOpen) {
        // Signing out clears premium and the track at once, which turns vinyl off, and the
        // signedIn change restarts the metadata loop.
        TvLoginDialog(
            email = email.value,
            onEmailChange = { email.value = it },
            onDismiss = { loginOpen = false },
            onPasswordChange = { password.value = it },
            onStartQrLogin = { startQrLogin() },
            onSignIn = { signIn() },
            onSignOut = {
                account.signOut()
                signedIn = false
                premium = false
                currentTrack = null
                loginOpen = false
            },
            status = loginStatus.value,
            showSignOut = signedIn,
            password = password.value
        )
    }

    if (qrLoginOpen) {
        // Dismissing clears the code, which ends polling; asking for a new code also clears the
        // old one before the request.
        TvDeviceLoginDialog(
            authorization = qrAuthorization,
            status = qrStatus,
            onDismiss = {
                qrLoginOpen = false
                qrAuthorization = null
            },
            onRequestCode = {
                qrAuthorization = null
                qrStatus = "Получаем новый QR-код…"
                scope.launch {
                    refreshDeviceAuthorization(account, qrAuthorizationState, qrStatusState)
                }
            }
        )
    }
}

/**
 * If the player is playing, it pauses; if this station's item is already loaded, playback resumes;
 * otherwise the station's stream is loaded and started.
 */
private fun togglePlayback(player: Player, station: RadioStation) {
    if (!station.isPlayable) return
    if (player.isPlaying) {
        player.pause()
        return
    }
    // The mediaId matches because startStation sets it to station.id.
    if (player.currentMediaItem?.mediaId == station.id) {
        player.play()
    } else {
        startStation(player, station)
    }
}

fun startStation(player: Player, station: RadioStation) {
    // A station with no stream URL leaves the player untouched.
    val url = station.streamUrl ?: return
    val metadata = MediaMetadata.Builder()
        .setTitle("Прямой эфир · ${station.name}")
        .setArtist("URALSOUND FM")
        .setAlbumTitle("Интернет-радио")
        .build()
    // setMediaItem replaces whatever was queued, so only one station is ever loaded.
    player.setMediaItem(
        MediaItem.Builder()
            .setMediaId(station.id)
            .setUri(url)
            .setMediaMetadata(metadata)
            .build()
    )
    // The player must be prepared before play(), or the new item would not start loading.
    player.prepare()
    player.play()
}
