/*
 * Classifies a calendar date into the smallest horizon that contains it, measured from the
 * system's current date, with weeks running Monday to Sunday.
 */
package com.talvovio.entropysdefiance.utils

import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDate

fun calculateTimeHorizonFromDate(date: LocalDate): TimeHorizon {
    val today = LocalDate.now()

    val startOfWeek = today.minusDays((today.dayOfWeek.value - 1).toLong())
    val endOfWeek = startOfWeek.plusDays(6)
    val startOfMonth = today.withDayOfMonth(1)
    val endOfMonth = startOfMonth.plusMonths(1).minusDays(1)
    val startOfYear = today.withMonth(1).withDayOfMonth(1)
    val endOfYear = startOfYear.plusYears(1).minusDays(1)

    return when {
        // The checks go from narrowest to widest, so the first match wins. Any date on or before
        // today, including past dates, maps to Today.
        !date.isAfter(today) -> TimeHorizon.Today
        // Comparing with isAfter against the day before and isBefore against the day after makes
        // both bounds inclusive.
        date.isAfter(startOfWeek.minusDays(1)) && date.isBefore(endOfWeek.plusDays(1)) -> TimeHorizon.ThisWeek
        date.isAfter(startOfMonth.minusDays(1)) && date.isBefore(
            endOfMonth.plusDays(1)
        ) -> TimeHorizon.ThisMonth
        date.isAfter(startOfYear.minusDays(1)) && date.isBefore(
            endOfYear.plusDays(1)
        ) -> TimeHorizon.ThisYear
        else -> TimeHorizon.ThisLife
    }
}
