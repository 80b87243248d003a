/*
 * Estimates how many free and productive hours remain between a moment and the end of a chosen
 * time horizon. calculateFreeTime first resolves the horizon end and clips the events to the
 * window from now to that end. It then merges overlapping events so shared time counts once, and
 * subtracts the merged hours from the window length. Only calculateFreeTime is public, and the
 * other functions are stateless helpers it calls in that order.
 */
package com.talvovio.entropysdefiance.utils

import com.talvovio.entropysdefiance.model.CalendarEvent
import com.talvovio.entropysdefiance.model.FreeTimeMetric
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit

object CalendarTimeCalculator {

    /**
     * now is a parameter so that results can be reproduced for a fixed moment. productivityRatio
     * scales the free hours, so 6 free hours at the default 0.5 give 3 productive hours.
     */
    fun calculateFreeTime(
        events: List<CalendarEvent>,
        timeHorizon: TimeHorizon,
        productivityRatio: Float = 0.5f,
        now: LocalDateTime = LocalDateTime.now()
    ): FreeTimeMetric {
        val timeHorizonEnd = getTimeHorizonEnd(timeHorizon, now)

        // Keeps only events that overlap the open window (now, horizon end) and clamps their start
        // and end to it. For example, an event from 8:00 to 12:00 seen at 10:00 counts only from
        // 10:00 to 12:00. All-day events are handled by their times like any other event.
        val relevantEvents = events.filter { event ->
            event.endTime > now && event.startTime < timeHorizonEnd
        }.map { event ->
            CalendarEvent(
                id = event.id,
                title = event.title,
                location = event.location,
                startTime = maxOf(event.startTime, now),
                endTime = minOf(event.endTime, timeHorizonEnd),
                isAllDay = event.isAllDay,
                color = event.color,
                eventId = event.eventId,
                calendarId = event.calendarId
            )
        }

        // Calculate non-overlapping scheduled hours
        val scheduledHours = calculateNonOverlappingDuration(relevantEvents)

        // Counts whole minutes and drops partial ones. LocalTime.MAX is 23:59:59.999999999, so at
        // 22:00 with the Today horizon this gives 119 minutes, about 1.98 hours.
        val totalAvailableHours = ChronoUnit.MINUTES.between(now, timeHorizonEnd) / 60.0
        // Clamped at zero so that free hours are never negative.
        val freeHours = maxOf(0.0, totalAvailableHours - scheduledHours)
        val actualProductiveHours = freeHours * productivityRatio

        return FreeTimeMetric(
            totalHoursRemaining = totalAvailableHours,
            scheduledHours = scheduledHours,
            freeHours = freeHours,
            productiveHoursAvailable = actualProductiveHours
        )
    }

    /**
     * Sweeps the events in start order, extending the current interval while the next start is at
     * or before its end and closing it otherwise. For example, 9:00-10:00, 9:30-11:00 and
     * 12:00-13:00 merge into 9:00-11:00 and 12:00-13:00, which gives 3 hours. An empty list
     * returns 0.
     */
    private fun calculateNonOverlappingDuration(events: List<CalendarEvent>): Double {
        if (events.isEmpty()) return 0.0

        // Sort events by start time
        val sortedEvents = events.sortedBy { it.startTime }
        val intervals = mutableListOf<Pair<LocalDateTime, LocalDateTime>>()

        // Merge overlapping intervals
        var currentInterval = Pair(sortedEvents[0].startTime, sortedEvents[0].endTime)

        for (i in 1 until sortedEvents.size) {
            val event = sortedEvents[i]
            // Uses <= so that intervals which only touch are joined. This changes the number of
            // intervals but not the total.
            if (event.startTime <= currentInterval.second) {
                // Overlapping - extend the current interval
                currentInterval = Pair(
                    currentInterval.first,
                    maxOf(currentInterval.second, event.endTime)
                )
            } else {
                // Non-overlapping - add current interval and start new one
                intervals.add(currentInterval)
                currentInterval = Pair(event.startTime, event.endTime)
            }
        }

        // Add the last interval
        intervals.add(currentInterval)

        // Calculate total duration
        var totalHours = 0.0
        for (interval in intervals) {
            val duration = ChronoUnit.MINUTES.between(interval.first, interval.second)
            totalHours += duration / 60.0
        }

        return totalHours
    }

    /**
     * Every horizon ends at LocalTime.MAX, the last instant of a day.
     */
    private fun getTimeHorizonEnd(timeHorizon: TimeHorizon, now: LocalDateTime): LocalDateTime {
        return when (timeHorizon) {
            TimeHorizon.Today -> now.with(LocalTime.MAX)
            TimeHorizon.ThisWeek -> {
                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this moves to the
                // coming Sunday, or stays on today if today is Sunday.
                val endOfWeek = now.plusDays(
                    (7 - now.dayOfWeek.value).toLong()
                )
                endOfWeek.with(LocalTime.MAX)
            }
            TimeHorizon.ThisMonth -> {
                // The first of next month minus one day is the last day of the current month,
                // which covers months of 28, 29, 30 and 31 days.
                LocalDateTime.of(
                    now.toLocalDate().withDayOfMonth(1).plusMonths(1).minusDays(1),
                    LocalTime.MAX
                )
            }
            TimeHorizon.ThisYear -> {
                LocalDateTime.of(
                    now.toLocalDate().withMonth(12).withDayOfMonth(31),
                    LocalTime.MAX
                )
            }
            TimeHorizon.ThisLife -> {
                // A life horizon ends 50 years from now
                now.plusYears(50).with(LocalTime.MAX)
            }
        }
    }

    // Helper functions picking the later / earlier of two date-times
    private fun maxOf(a: LocalDateTime, b: LocalDateTime): LocalDateTime {
        return if (a.isAfter(b)) a else b
    }

    private fun minOf(a: LocalDateTime, b: LocalDateTime): LocalDateTime {
        return if (a.isBefore(b)) a else b
    }
}
