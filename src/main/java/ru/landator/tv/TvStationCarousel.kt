/*
 * Shows the radio stations as one horizontal row of TV cards, scrolling smoothly to the selected
 * index whenever it changes and focusing the first card once on entry. Each card layers a badge
 * over the artwork and puts the name and description below it. A click calls onStartStation only
 * for playable stations. The edge padding comes from the available width, so a card can sit in the
 * middle of the screen.
 */
package ru.landator.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.Text

@Composable
fun TvStationCarousel(
    modifier: Modifier = Modifier,
    onStartStation: (RadioStation) -> Unit,
    selectedStationIndex: Int
) {
    // The LazyRow and the scroll effect share this state, so the effect can move the row.
    val listState = rememberLazyListState()
    // Only the card at index 0 gets this requester.
    val firstCardFocus = remember { FocusRequester() }

    // The effect restarts on each new index and cancels any scroll still running. The clamp keeps
    // the target in range: with 8 stations, 12 scrolls to 7 and -1 to 0.
    LaunchedEffect(selectedStationIndex) {
        listState.animateScrollToItem(selectedStationIndex.coerceIn(radioStations.indices))
    }

    // Keyed on Unit, so focus is requested only once, when this enters composition, and not again
    // when the selection changes.
    LaunchedEffect(Unit) {
        firstCardFocus.requestFocus()
    }

    BoxWithConstraints(modifier = modifier) {
        val cardWidth = 280.dp
        // This is used only as top and bottom content padding.
        val sideContentGap = 26.dp
        // Centers a card horizontally while keeping at least 28 dp at the edges
        val edgePadding = ((maxWidth - cardWidth) / 2).coerceAtLeast(28.dp)

        // For example, a 960 dp width gives (960 - 280) / 2 = 340 dp on each side, while a 300 dp
        // width gives 10 dp, which is raised to 28 dp.
        LazyRow(
            state = listState,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            contentPadding = PaddingValues(
                horizontal = edgePadding,
                vertical = sideContentGap
            ),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxSize()
        ) {
            // Keys keep each card's identity when the list changes, so station ids must be unique.
            itemsIndexed(radioStations, key = { _, station -> station.id }) { index, station ->
                val cardModifier = if (index == 0) {
                    Modifier.focusRequester(firstCardFocus)
                } else {
                    Modifier
                }

                // A card for a station that is not playable still takes focus, but clicking it
                // does nothing.
                Card(
                    onClick = {
                        if (station.isPlayable) {
                            onStartStation(station)
                        }
                    },
                    modifier = cardModifier
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Clipping this fixed-height box rounds the corners of both the artwork
                        // and the badge.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(226.dp)
                                .clip(RoundedCornerShape(20.dp)),
                            contentAlignment = Alignment.TopStart
                        ) {
                            TvStationArtwork(
                                station = station,
                                modifier = Modifier.fillMaxSize()
                            )

                            // The first padding offsets the pill from the corner, and the second
                            // pads its text inside the background. Playable stations show their
                            // upper-cased genre on a translucent dark pill, and the others show a
                            // fixed label in dark text on amber.
                            Text(
                                text = if (station.isPlayable) station.genre.uppercase() else "СКОРО",
                                color = if (station.isPlayable) TvColors.white else Color(0xFF21160F),
                                fontSize = 11.sp,
                                letterSpacing = 1.1.sp,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(10.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(if (station.isPlayable) Color(0x990D0C0B) else TvColors.amber)
                                    .padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }

                        // Long names are cut to one line so all cards keep the same height.
                        Text(
                            text = station.name,
                            color = TvColors.white,
                            fontSize = 20.sp,
                            letterSpacing = 0.8.sp,
                            maxLines = 1
                        )

                        Text(
                            text = station.description,
                            color = TvColors.mutedStrong,
                            fontSize = 13.sp,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}
