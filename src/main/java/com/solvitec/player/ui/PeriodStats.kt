/*
 * Summarizes plays over a date range: distinct listening days in the given zone, songs and artists
 * ranked by play count, and a short text recap.
 */
package com.solvitec.player.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class PeriodStats(
    val start: LocalDate,
    val end: LocalDate,
    val plays: List<Listen>,
    zone: ZoneId,
) {
    val days = plays.map { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }.distinct().size
    val songs = plays.groupBy { it.track.id }.values.sortedByDescending(List<*>::size)
    val artists = plays.groupingBy { it.track.displayArtist }.eachCount().entries.sortedByDescending { it.value }
    /**
     * end is exclusive, so the label shows the day before it as the last date.
     */
    val dates = listOf(start, end.minusDays(1)).joinToString(" \u2013 ") { it.format(DateTimeFormatter.ofPattern("MMM d, yyyy")) }
    fun summary() = "My Trilox recap \u2022 $dates\n${plays.size} plays on $days days\n" + songs.take(5).mapIndexed { index, rows -> "${index + 1}. ${rows.first().track.displayTitle} \u2022 ${rows.size}\u00d7" }.joinToString("\n")
}

/** The plays of a period (half-open date range) read from the log, from local midnight to local midnight in zone. */
fun buildPeriodStats(period: Pair<LocalDate, LocalDate>, listening: Listening, zone: ZoneId) = PeriodStats(
    period.first,
    period.second,
    listening.read(period.first.atStartOfDay(zone).toInstant().toEpochMilli(), period.second.atStartOfDay(zone).toInstant().toEpochMilli()),
    zone,
)
