/*
 * Draws the TV start screen. It has a header with settings, login or profile, and player buttons;
 * a heading whose last line follows playback; a horizontal row of station cards; and a status
 * footer. The screen keeps no state of its own except one focus requester. The highlighted station
 * and whether audio is playing both come from the caller, and every button only forwards to its
 * matching callback. On first composition, focus moves to the first station card, so the remote's
 * D-pad starts inside the list.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

/**
 * The highlight changes only when the caller handles onSelectStation and recomposes this screen
 * with a new selectedStation.
 */
@Composable
fun TvStationOverview(
    isPlaying: Boolean,
    onExpandPlayer: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenLogin: () -> Unit,
    onSelectStation: (RadioStation) -> Unit,
    selectedStation: RadioStation,
    signedIn: Boolean,
) {
    // remember keeps one requester across recompositions, so the effect below and the first card's
    // modifier refer to the same object.
    val firstStationFocus = remember { FocusRequester() }
    // Keyed on Unit, this effect runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { firstStationFocus.requestFocus() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvColors.startPageBackground)
            .padding(horizontal = 48.dp, vertical = 30.dp),
    ) {
        // This full-size layer sits inside the padded area, behind the Column. The highlight
        // colour therefore covers the content region, while the 48 by 30 dp outer padding still
        // shows startPageBackground.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(TvColors.startPageHighlight),
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // The logo is centred across the full width. The button row is aligned to the end edge
            // of the same 46 dp bar, so the logo stays centred whatever width the buttons take.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                contentAlignment = Alignment.Center,
            ) {
                TvBrandLogo()
                Row(
                    modifier = Modifier.align(Alignment.CenterEnd),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(onClick = onOpenSettings) { Text("⚙") }
                    // The label follows signedIn, but the same onOpenLogin callback fires in both
                    // cases.
                    Button(onClick = onOpenLogin) { Text(if (signedIn) "Профиль" else "Войти") }
                    Button(onClick = onExpandPlayer) { Text("▶") }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "СТАНЦИИ",
                    color = TvColors.muted,
                    fontSize = 13.sp,
                    letterSpacing = 3.sp,
                )
                Text(
                    text = "Выберите волну",
                    color = TvColors.white,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The selected station's name is shown only while playing; otherwise a prompt to
                // start the broadcast appears.
                Text(
                    text = if (isPlaying) {
                        "Сейчас звучит ${selectedStation.name}"
                    } else {
                        "Нажмите OK, чтобы включить эфир"
                    },
                    color = TvColors.mutedStrong,
                    fontSize = 18.sp,
                )
            }

            // weight(1f) gives this row whatever height is left after the header, the heading
            // block and the footer, and the cards are centred vertically within it.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Items are keyed by station id, so each card stays tied to its station if the
                // list changes. Ids in radioStations must be unique, because LazyRow rejects
                // duplicate keys.
                itemsIndexed(radioStations, key = { _, station -> station.id }) { index, station ->
                    val selected = selectedStation.id == station.id
                    // The selected card swaps colours: an orange background with panter text. All
                    // other cards use a panter background with white text.
                    val bgColor = if (selected) TvColors.orange else TvColors.panter
                    val textColor = if (selected) TvColors.panter else TvColors.white
                    // Only the card at index 0 carries the requester, which makes it the target of
                    // the initial focus request.
                    val focusModifier = if (index == 0) {
                        Modifier.focusRequester(firstStationFocus)
                    } else {
                        Modifier
                    }
                    Button(
                        onClick = { onSelectStation(station) },
                        modifier = focusModifier.size(240.dp, 140.dp),
                        shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
                        colors = ButtonDefaults.colors(containerColor = bgColor),
                    ) {
                        // The name is split on single spaces: the first word goes on the first
                        // line and the rest on a second line. For example, "Radio Jazz Classic"
                        // gives "Radio" and "Jazz Classic".
                        val nameParts = station.name.split(" ")
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = nameParts.getOrElse(0) { station.name },
                                color = textColor,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (-0.5).sp,
                            )
                            // The second line appears only when the name contains a space; a
                            // one-word name renders as a single line.
                            if (nameParts.size > 1) {
                                Text(
                                    text = nameParts.drop(1).joinToString(" "),
                                    color = textColor,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = (-0.5).sp,
                                )
                            }
                        }
                    }
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This draws an 8 dp dot. RoundedCornerShape(50) sets 50 percent corners, which
                // makes the square a circle, and its colour switches with isPlaying.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(
                            if (isPlaying) Color(0xFFB9FF75) else TvColors.muted,
                            RoundedCornerShape(50),
                        ),
                )
                Text(
                    text = if (isPlaying) "В эфире" else "Эфир остановлен",
                    color = TvColors.mutedStrong,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // This remote-key hint is fixed text and does not change with playback or
                // selection.
                Text(
                    text = "OK — выбрать станцию    BACK — вернуться",
                    color = TvColors.muted,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
