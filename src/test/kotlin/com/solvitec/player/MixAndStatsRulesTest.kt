/*
 * Checks the plain rules behind mix links, report periods, period statistics and the stored
 * listening log, without any UI. encodeMix and decodeMix are tested as a pair and against
 * hand-built links. period is tested against fixed dates, PeriodStats against plays at set local
 * times, and Listening against records at the edges of a week.
 */
package com.solvitec.player

import androidx.test.core.app.ApplicationProvider
import com.solvitec.player.model.Track
import com.solvitec.player.ui.Listen
import com.solvitec.player.ui.Listening
import com.solvitec.player.ui.PeriodStats
import com.solvitec.player.ui.SITE
import com.solvitec.player.ui.buildPeriodStats
import com.solvitec.player.ui.decodeMix
import com.solvitec.player.ui.encodeMix
import com.solvitec.player.ui.period
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the library and profile jobs: mix links, periods, period stats, the listening log. */
@RunWith(RobolectricTestRunner::class)
class MixAndStatsRulesTest {
    /**
     * Builds a link as SITE, a route, '#' and the JSON in URL-safe Base64, so a test can feed
     * decodeMix payloads that encodeMix would never make.
     */
    private fun link(route: String, json: String) = SITE + route + "#" + Base64.getUrlEncoder().encodeToString(json.toByteArray())

    @Test fun mixLinksRoundTripAndRefuseWhatTheyCannotCarry() {
        val playlist = encodeMix("Road mix", listOf(tidewater, cedar))!!
        assertEquals(SITE + "share/playlist/#", playlist.substringBefore('#') + "#")
        val mix = decodeMix(playlist)!!
        assertEquals("Road mix", mix.title)
        assertEquals(listOf(tidewater, cedar).map { Triple(it.id, it.title, it.artist) }, mix.tracks.map { Triple(it.id, it.title, it.artist) })
        val song = encodeMix("One", listOf(lanterns), single = true)!!
        // Removing the slash before '#' on the song route still decodes.
        assertEquals(listOf(lanterns.id), decodeMix(song.replace("/song/#", "/song#"))!!.tracks.map { it.id })

        // Rejections: no tracks, more than one track for a single song, an id that isn't 11
        // characters, an extractor set to soundcloud, a link grown too long from 100 long-named
        // tracks, and 101 tracks.
        assertNull(encodeMix("none", emptyList()))
        assertNull(encodeMix("two as one", listOf(tidewater, cedar), single = true))
        assertNull(encodeMix("bad id", listOf(Track("short", "a", "b"))))
        assertNull(encodeMix("not a video", listOf(tidewater.copy(extractor = "soundcloud"))))
        assertNull(encodeMix("too long", List(100) { tidewater.copy(title = "x".repeat(200), artist = "y".repeat(200)) }))
        assertNull(encodeMix("too many", List(101) { tidewater }))

        // The payload is [title, [[id, title, artist], ...]], and a blank title decodes as "Shared
        // mix".
        assertEquals("Shared mix", decodeMix(link("share/playlist/", """[" ",[["tW4rbQ7nXe1","t","a"]]]"""))!!.title)
        // Decoding rejects two tracks on the song route, a bad id, an empty list, another host, an
        // extra path segment, a missing fragment and a fragment that is not Base64.
        assertNull(decodeMix(link("share/song/", """["s",[["tW4rbQ7nXe1","t","a"],["Zq9cR1uYh3F","t","a"]]]""")))
        assertNull(decodeMix(link("share/playlist/", """["s",[["bad","t","a"]]]""")))
        assertNull(decodeMix(link("share/playlist/", """["s",[]]""")))
        assertNull(decodeMix(playlist.replace(SITE, "https://elsewhere.example/")))
        assertNull(decodeMix(playlist.replace("share/playlist/", "share/playlist/x/")))
        assertNull(decodeMix(playlist.substringBefore('#')))
        assertNull(decodeMix(SITE + "share/playlist/#%%%"))
    }

    @Test fun periodIsTheIsoWeekOrTheMonthMovedBack() {
        val wednesday = LocalDate.of(2024, 5, 15)
        // Weekly periods run from Monday to the next Monday, end excluded. Wednesday May 15 gives
        // May 13 to 20, and moving back 2 weeks gives April 29 to May 6.
        assertEquals(LocalDate.of(2024, 5, 13) to LocalDate.of(2024, 5, 20), period(wednesday, false, 0))
        assertEquals(LocalDate.of(2024, 4, 29) to LocalDate.of(2024, 5, 6), period(wednesday, false, 2))
        // Monthly periods run from the first to the next first, and moving back 5 months from May
        // 2024 reaches December 2023.
        assertEquals(LocalDate.of(2024, 5, 1) to LocalDate.of(2024, 6, 1), period(wednesday, true, 0))
        assertEquals(LocalDate.of(2023, 12, 1) to LocalDate.of(2024, 1, 1), period(wednesday, true, 5))
    }

    @Test fun periodStatsCountDaysInTheZoneAndRankSongsAndArtists() {
        val zone = ZoneId.of("Europe/Berlin")
        // Each time is half past the given hour, local to Berlin.
        fun at(day: Int, hour: Int) = LocalDate.of(2024, 5, day).atTime(hour, 30).atZone(zone).toInstant().toEpochMilli()
        // 23:30 and 00:30 local are two days though they share a UTC date.
        val plays = listOf(Listen(at(14, 0), cedar), Listen(at(13, 23), tidewater), Listen(at(13, 22), cedar), Listen(at(13, 8), riverstone))
        val stats = PeriodStats(LocalDate.of(2024, 5, 13), LocalDate.of(2024, 5, 20), plays, zone)
        // In May Berlin is two hours ahead of UTC, so the 13th at 23:30 and the 14th at 00:30 fall
        // at 21:30 and 22:30 UTC on the 13th, yet they count as two days.
        assertEquals(2, stats.days)
        // Songs rank by play count: cedar with two plays, then tidewater and riverstone with one
        // each.
        assertEquals(listOf(cedar.id, tidewater.id, riverstone.id), stats.songs.map { it.first().track.id })
        // Artist counts add every play, so Juniper Vale has 3 from cedar twice and riverstone
        // once.
        assertEquals(listOf("Juniper Vale" to 3, "Nova Harbor" to 1), stats.artists.map { it.key to it.value })
        // The end date shown is the day before the exclusive end.
        assertEquals("May 13, 2024 – May 19, 2024", stats.dates)
        assertEquals(
            "My Trilox recap • May 13, 2024 – May 19, 2024\n4 plays on 2 days\n1. Cedar Smoke • 2×\n2. Tidewater • 1×\n3. Riverstone • 1×",
            stats.summary(),
        )
    }

    @Test fun listeningReadsAHalfOpenWindowNewestFirst() {
        val listening = Listening(ApplicationProvider.getApplicationContext())
        val zone = ZoneId.of("UTC")
        val monday = LocalDate.of(2024, 5, 13).atStartOfDay(zone).toInstant().toEpochMilli()
        listening.record(monday - 1, riverstone)
        listening.record(monday, tidewater)
        listening.record(monday, cedar)
        // The record at monday-1 falls before the window and the one at monday plus 7 days sits on
        // its exclusive end, so read keeps only the three in between.
        listening.record(monday + 7 * 86_400_000L - 1, lanterns)
        listening.record(monday + 7 * 86_400_000L, nightBus)
        // revision counts every record call, five here.
        assertEquals(5, listening.revision.value)
        // Newest first; tidewater and cedar share a timestamp, and the later-recorded cedar comes
        // back first.
        assertEquals(listOf(lanterns, cedar, tidewater).map { it.id }, listening.read(monday, monday + 7 * 86_400_000L).map { it.track.id })
        // Thursday May 16 falls in the same week, so buildPeriodStats reads the same three plays.
        val week = buildPeriodStats(period(LocalDate.of(2024, 5, 16), false, 0), listening, zone)
        assertEquals(listOf(lanterns, cedar, tidewater).map { it.id }, week.plays.map { it.track.id })
        listening.clear()
        assertEquals(emptyList<Listen>(), listening.read(0, Long.MAX_VALUE))
    }
}
