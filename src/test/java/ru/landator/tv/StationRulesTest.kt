/*
 * Plain JVM unit tests, without Robolectric, of the rule that finds a neighbouring playable
 * station and of which track metadata is shown.
 */
package ru.landator.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StationRulesTest {
    /**
     * A copy of the last station under another id, which these tests treat as unplayable.
     */
    private val unplayable = radioStations.last().copy(id = "silent")

    @Test
    fun noNeighbourWithoutDirectionOrPlayableStation() {
        assertNull(adjacentPlayableStationIndex(radioStations, currentIndex = 0, direction = 0))
        assertNull(adjacentPlayableStationIndex(emptyList(), currentIndex = 0, direction = 1))
        assertNull(adjacentPlayableStationIndex(listOf(unplayable, unplayable), currentIndex = 0, direction = -1))
        // A large step counts by its sign only.
        assertEquals(1, adjacentPlayableStationIndex(radioStations, currentIndex = 0, direction = 5))
    }

    @Test
    fun onlyPremiumMetadataWithATitleShowsATrack() {
        assertNull(visibleTrack(TrackMetadata("Song", "Artist", premium = false)))
        assertNull(visibleTrack(TrackMetadata(" ", "Artist", premium = true)))
        assertNull(visibleTrack(null))
        // The title is trimmed, and a blank artist gives way to URALSOUND FM.
        assertEquals("Song" to "URALSOUND FM", visibleTrack(TrackMetadata(" Song ", "", premium = true)))
    }
}
