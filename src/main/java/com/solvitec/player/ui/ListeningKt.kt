/*
 * Returns the ISO week starting Monday, or the calendar month, that holds today, moved back by
 * back periods, as a half-open date range.
 */
package com.solvitec.player.ui

import java.time.DayOfWeek
import java.time.LocalDate

fun period(today: LocalDate, monthly: Boolean, back: Long): Pair<LocalDate, LocalDate> {
    val start = if (monthly) today.withDayOfMonth(1).minusMonths(back) else today.with(DayOfWeek.MONDAY).minusWeeks(back)
    return start to if (monthly) start.plusMonths(1) else start.plusWeeks(1)
}
