/*
 * Shows a scrolling agenda of calendar events grouped by day, with a solid strip on one side drawn
 * over the list. CalendarAgendaWidget groups and sorts the events, picks each row's base color
 * from its timing, and hands every event to CalendarEventItemContent. That function builds the
 * day, time and status text, the indicator bar and, for running events, a progress bar. Both use
 * the same `today` and `now` values, taken anew each minute and with each event list, so colors
 * and labels agree. The contrast helpers at the top keep title and location text readable against
 * the background.
 */
package com.talvovio.entropysdefiance.ui.components

import android.text.format.DateFormat
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.CalendarEvent
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

// Helper functions for contrast checking
private fun Color.isDark(): Boolean = this.luminance() < 0.5f

/**
 * Adds 0.05 to each relative luminance and divides the larger by the smaller, so the result is
 * always at least 1; white (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
 */
private fun calculateContrastRatio(color1: Color, color2: Color): Float {
    val l1 = color1.luminance() + 0.05f
    val l2 = color2.luminance() + 0.05f
    return if (l1 > l2) l1 / l2 else l2 / l1
}

/**
 * Keeps the requested color when the ratio is 4.5 or more, otherwise swaps in pure white or black;
 * e.g. luminance 0.3 text on a 0.2 background gives 0.35 / 0.25 = 1.4, and since 0.2 < 0.5 the
 * text becomes white.
 */
private fun TextStyle.getContrastEnhancedTextStyle(
    textColor: Color,
    backgroundColor: Color
): TextStyle {
    val contrastRatio = calculateContrastRatio(textColor, backgroundColor)
    
    return if (contrastRatio < 4.5f) {
        // For low contrast text, use white for dark backgrounds and black for light backgrounds
        val fallbackColor = if (backgroundColor.isDark()) Color.White else Color.Black
        this.copy(color = fallbackColor)
    } else {
        this.copy(color = textColor)
    }
}

/**
 * Lists events in day order with a divider between days; leftHanded mirrors the padding, text
 * alignment, indicator bar and the side the strip sits on.
 */
@Composable
fun CalendarAgendaWidget(
    events: List<CalendarEvent>,
    onEventClick: (CalendarEvent) -> Unit,
    modifier: Modifier = Modifier,
    leftHanded: Boolean = false,
    limit: Int = Int.MAX_VALUE
) {
    // "now" for time validity and the day anchor for grouping, taken anew with each event list
    // and each minute, so the running and near-future colors, status text, progress bars and
    // day labels follow the clock.
    val now by produceState(LocalDateTime.now(), events) {
        while (true) {
            value = LocalDateTime.now()
            delay(60_000)
        }
    }
    val today = now.toLocalDate()
    
    // Group events by day (events that started earlier fall under today); timed events before all-day ones
    val groupedEvents = remember(events, today) {
        // Days come out ascending because LocalDate keys sort naturally in toSortedMap; within a
        // day, false sorts before true on isAllDay, so timed events lead and each kind is then
        // ordered by start time.
        events
            .groupBy { ev ->
                val d = ev.startTime.toLocalDate()
                // An event that started on an earlier date, such as a multi-day event begun
                // yesterday, is filed under today instead of its own date.
                if (d.isBefore(today)) today else d
            }
            .mapValues { (_, list) ->
                list.sortedWith(
                    compareBy<CalendarEvent> { it.isAllDay }
                        .thenBy { it.startTime }
                )
            }
            .toSortedMap()
    }
    
    // Create a flat list of all events in day order
    val allEvents = remember(groupedEvents) {
        // Built from the sorted map, so the flat list keeps day order; below it only decides
        // whether the empty-state message is shown.
        val flatList = mutableListOf<CalendarEvent>()
        
        // Add all events without heading markers
        groupedEvents.forEach { (_, dayEvents) ->
            flatList.addAll(dayEvents)
        }
        
        flatList
    }
    
    // The list and the sidebar strip share this Box; the 80dp content padding on the strip's side
    // equals the strip width, so rows are not laid out underneath it.
    Box(modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 16.dp),
            contentPadding = PaddingValues(
                start = if (leftHanded) 80.dp else 24.dp, // Account for sidebar width on left
                top = 24.dp,
                end = if (leftHanded) 24.dp else 80.dp, // Account for sidebar width on right
                bottom = 120.dp // Extra bottom margin
            ),
            verticalArrangement = Arrangement.spacedBy(0.dp) // Remove default spacing to add custom thin spacers
        ) {

        
            // Add section title header
            item {
                // Always the first list item, shown above either the empty message or the day
                // groups.
                Text(
                    text = "UPCOMING EVENTS",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 0.dp)
                        .padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f), // Slightly transparent for subtle effect
                    textAlign = if (leftHanded) TextAlign.End else TextAlign.Start,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        
            // With no events, the header is followed by a single message item and no dividers.
            if (allEvents.isEmpty()) {
                item {
                    Text("No upcoming events", color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(8.dp))
                }
            } else {
                // Group events by day and add thin separators between different days
                var first = true
                // The flag adds a divider before every day group except the first, so N days
                // produce N − 1 dividers.
                groupedEvents.forEach { (_, dayEvents) ->
                    // Add thin separator between days, but not before the first day section
                    if (!first) {
                        item {
                            Divider(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.1f),
                                thickness = 0.5.dp,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp)
                            )
                        }
                    } else {
                        first = false
                    }
                    
                    // Add events for this day
                    items(dayEvents.size) { index ->
                        val event = dayEvents[index]
                        // Strictly after the start, so an event starting at exactly `now` does not
                        // count as running.
                        val running = now.isAfter(event.startTime)
                        // clickable on the Surface makes the whole row, including padding and
                        // progress bar, the tap target for onEventClick.
                        Surface(
                            modifier = Modifier.fillMaxWidth().clickable { 
                                Log.d("CalendarAgendaWidget", "Surface clicked: ${event.title}")
                                onEventClick(event) 
                            },
                            color = MaterialTheme.colorScheme.background,
                            tonalElevation = 0.dp
                        ) {
                            // Determine color based on event state (not list position)
                            val baseColor = when {
                                // Ongoing means strictly between start and end; near future means
                                // starting within 360 minutes. An event's own color always wins,
                                // so the theme role only shows for events with a null color; e.g.
                                // an uncolored event starting in 90 minutes gets secondary, and
                                // one that has already ended gets primary.
                                running && now.isBefore(event.endTime) -> event.color?.let { Color(it) } ?: MaterialTheme.colorScheme.tertiary // Ongoing uses tertiary
                                event.startTime.isAfter(now) && ChronoUnit.MINUTES.between(now, event.startTime) <= 360 -> event.color?.let { Color(it) } ?: MaterialTheme.colorScheme.secondary // Near future uses secondary
                                else -> event.color?.let { Color(it) } ?: MaterialTheme.colorScheme.primary // Far events use primary
                            }
                            // The widget's today and now are passed down so the row's text and
                            // progress bar match the color chosen here.
                            CalendarEventItemContent(event = event, today = today, now = now, baseColor = baseColor, leftHanded = leftHanded)
                        }
                    }
                }
            }
        }
        
    // Plain background for the sidebar area
    val sidebarWidth = 80.dp
        // Declared after the LazyColumn, so it is drawn above it and covers any content scrolled
        // into that side.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(sidebarWidth)
                .align(if (leftHanded) Alignment.CenterStart else Alignment.CenterEnd)
                .background(MaterialTheme.colorScheme.background)
                .pointerInput(Unit) { /* Integrated overlay: swallow taps to prevent interaction */ }
        )
    }
}

/**
 * Renders one row: title, a styled subtitle, an optional location, a colored bar on the side away
 * from the strip, and a progress bar while the event is running.
 */
@Composable
private fun CalendarEventItemContent(event: CalendarEvent, today: LocalDate, now: LocalDateTime, baseColor: Color, modifier: Modifier = Modifier, leftHanded: Boolean = false) {
    // Cache context-dependent formatter so it’s not recreated unnecessarily
    val context = LocalContext.current
    // Read once when the row enters composition; the formatter below is built from it.
    val is24Hour = remember { DateFormat.is24HourFormat(context) }
    val timeFmt = remember {
        // The 24-hour pattern yields text such as "15:05", the other "3:05 PM".
        DateTimeFormatter.ofPattern(if (is24Hour) "HH:mm" else "h:mm a")
    }
    // Date formatters that include day-of-week, not just day number
    val dateFmt = remember { DateTimeFormatter.ofPattern("EEE d") }
    // dateFmt gives short labels such as "Mon 3" for multi-day ranges; dayFmt gives "Mon, Mar 3"
    // for single days beyond yesterday and tomorrow.
    val dayFmt = remember { DateTimeFormatter.ofPattern("EEE, MMM d") }

    // Negative input is clamped to zero, so it returns "0min"; 125 gives "2h 5min", 120 gives
    // "2h", and 45 gives "45min".
    fun durationShort(totalMin: Long): String {
        val minutes = totalMin.coerceAtLeast(0)
        val h = minutes / 60
        val m = minutes % 60
        return when {
            h > 0 && m > 0 -> "${h}h ${m}min"
            h > 0 -> "${h}h"
            else -> "${m}min"
        }
    }

    // Break multi-day presentation into segments for styling individual parts
    // Pair<Text, IsPrimary>
    val segments: List<Pair<String, Boolean>> = run {
        // Each pair is a piece of subtitle text plus a flag; flagged pieces are drawn in baseColor
        // at medium weight, the rest in the muted color.
        val startDate = event.startTime.toLocalDate()
        // All-day events end at the start of the following day, so the last shown day is one earlier
        val displayEndDate = if (event.isAllDay) {
            // An all-day event on Mar 3 whose end is Mar 4 displays as ending Mar 3, so it counts
            // as single-day.
            event.endTime.toLocalDate().minusDays(1)
        } else {
            event.endTime.toLocalDate()
        }
        // Compares calendar dates only, so a timed event from 23:00 to 01:00 counts as multi-day.
        val isMultiDay = displayEndDate.isAfter(startDate)
        // Same strict test as the widget's running check, so both treat a boundary instant as not
        // ongoing.
        val ongoing = now.isAfter(event.startTime) && now.isBefore(event.endTime)

        // Build a compact status suffix appended to main line
        val statusSuffix: String? = when {
            // All-day ongoing: days remaining until end
            event.isAllDay && ongoing -> {
                // Counts calendar days to the last shown day; an all-day event ending Mar 5,
                // viewed on Mar 4, gives 1 and "ends tomorrow".
                val days = ChronoUnit.DAYS.between(today, displayEndDate)
                when (days) {
                    0L -> "ends today"
                    1L -> "ends tomorrow"
                    else -> "ends in ${days} days"
                }
            }
            // Timed ongoing: minutes remaining until end
            ongoing -> {
                // Under 1440 minutes the remaining time is spelled out; otherwise calendar days
                // are counted, e.g. now Mar 3 22:00 with end Mar 5 09:00 gives 2100 minutes, then
                // 2 days and "ends in 2 days".
                val minutesToEnd = ChronoUnit.MINUTES.between(now, event.endTime)
                if (minutesToEnd < 24 * 60) "ends in ${durationShort(minutesToEnd)}" else {
                    val days = ChronoUnit.DAYS.between(today, event.endTime.toLocalDate())
                    if (days == 1L) "ends tomorrow" else "ends in ${days} days"
                }
            }
            // Upcoming timed: show relative time for window (≤ 6h)
            !event.isAllDay -> {
                // MINUTES.between truncates, so a start under a minute away gives 0 and "now";
                // past starts give negative values and 361 or more gives nothing, matching the
                // 360-minute color window.
                val mins = ChronoUnit.MINUTES.between(now, event.startTime)
                when {
                    mins == 0L -> "now"
                    mins in 1..360 -> "in ${durationShort(mins)}"
                    else -> null
                }
            }
            else -> null
        }

        // A multi-day row puts the whole range in one primary segment, so it carries no Today or
        // Tomorrow label.
        if (isMultiDay) {
            // For multi-day events, show range (+ status suffix)
            buildList {
                if (event.isAllDay) {
                    // e.g. "Mon 3 – Wed 5" as the primary segment followed by "All day".
                    add("${startDate.format(dateFmt)} – ${displayEndDate.format(dateFmt)}" to true)
                    // All-day: show explicit subtitle 'All day'
                    add("All day" to false)
                } else {
                    // Timed: do not show a redundant time-of-day subtitle; status suffix (if any) will be appended below
                    add("${startDate.format(dateFmt)}, ${event.startTime.format(timeFmt)} → ${displayEndDate.format(dateFmt)}, ${event.endTime.format(timeFmt)}" to true)
                }
                // The status, if any, is always the last segment.
                statusSuffix?.let { add(it to false) }
            }
        } else {
            // Single-day layout: first line day label, then time or all-day, then optional status
            val dayLabel = when (ChronoUnit.DAYS.between(today, startDate)) {
                // Picked from the calendar-day difference; a single-day event from yesterday can
                // still appear in today's group (see the grouping) and is labeled "Yesterday".
                0L -> "Today"
                1L -> "Tomorrow"
                -1L -> "Yesterday"
                else -> startDate.format(dayFmt)
            }
            buildList {
                add(dayLabel to true)
                // Timed rows show both ends, e.g. "09:00–10:30", formatted the same way as the
                // times above.
                add((if (event.isAllDay) "All day" else "${event.startTime.format(timeFmt)}–${event.endTime.format(timeFmt)}") to false)
                statusSuffix?.let { add(it to false) }
            }
        }
    }

    val backgroundColor = MaterialTheme.colorScheme.background
    val onBg = MaterialTheme.colorScheme.onBackground
    // Non-primary segments use 70% of onBackground and separators 30%, so separators stay fainter
    // than the text they divide.
    val secondaryColor = onBg.copy(alpha = 0.7f)
    val separatorColor = onBg.copy(alpha = 0.3f)

    // Build the subtitle line with per-segment styles; theme colors are read above
    val annotated: AnnotatedString = buildAnnotatedString {
        // Separators go only between segments, giving e.g. "Today  ·  09:00–10:30  ·  in 45min".
        segments.forEachIndexed { idx, (text, primary) ->
            if (idx > 0) {
                val sepStyle = SpanStyle(color = separatorColor)
                // Each pushStyle is paired with a pop so the separator's color does not carry into
                // the next segment.
                pushStyle(sepStyle)
                append("  ·  ")
                pop()
            }
            val segStyle = SpanStyle(
                color = if (primary) baseColor else secondaryColor,
                // Medium for primary emphasis on the first segment, normal for secondary
                fontWeight = if (primary) FontWeight.Medium else FontWeight.Normal
            )
            pushStyle(segStyle)
            append(text)
            pop()
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // The minimum height keeps rows even when the subtitle and location lines are short or
        // absent.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 64.dp)
                .padding(horizontal = 6.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left indicator bar for regular mode (only when not leftHanded)
            if (!leftHanded) {
                // A 3dp bar at 80% of the row's base color, drawn before the text so it sits on
                // the left.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(50.dp)
                        .background(color = baseColor.copy(alpha = 0.8f), shape = MaterialTheme.shapes.small)
                )
            }
            
            // weight(1f) gives the text column all width left over by the bar, with the 12dp gap
            // on the bar's side.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = if (leftHanded) 0.dp else 12.dp,
                        end = if (leftHanded) 12.dp else 0.dp
                    )
            ) {
                // onBackground is checked against the background and replaced with black or white
                // when the ratio falls below 4.5.
                Text(
                    text = event.title,
                    style = MaterialTheme.typography.bodyLarge.getContrastEnhancedTextStyle(
                        textColor = MaterialTheme.colorScheme.onBackground,
                        backgroundColor = backgroundColor
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (leftHanded) TextAlign.End else TextAlign.Start
                )
                Spacer(Modifier.height(4.dp))
                // The span colors inside the annotated text override the style's color; two lines
                // let a long multi-day range wrap before it is cut off.
                Text(
                    text = annotated,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (leftHanded) TextAlign.End else TextAlign.Start
                )
                
                // Location (if available)
                event.location?.takeIf { it.isNotBlank() }?.let { location ->
                    Text(
                        text = location,
                        style = MaterialTheme.typography.bodySmall.getContrastEnhancedTextStyle(
                            textColor = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                            backgroundColor = backgroundColor
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = if (leftHanded) TextAlign.End else TextAlign.Start
                    )
                }
            }
            
            // Right indicator bar for left-handed mode (only when leftHanded)
            if (leftHanded) {
                // Mirror of the left bar, placed after the text column so it sits on the right.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .height(50.dp)
                        .background(color = baseColor.copy(alpha = 0.8f), shape = MaterialTheme.shapes.small)
                )
            }
        }

        // Slim progress bar for ongoing events spanning width (full event)
        if (now.isAfter(event.startTime) && now.isBefore(event.endTime)) {
            // total is held at one second or more so the division cannot be by zero, and elapsed
            // is clamped to [0, total]; a one-hour event 15 minutes in gives 900 / 3600 = 0.25.
            val total = ChronoUnit.SECONDS.between(event.startTime, event.endTime).coerceAtLeast(1)
            val elapsed = ChronoUnit.SECONDS.between(event.startTime, now).coerceIn(0, total)
            val pct = elapsed.toFloat() / total.toFloat()
            // A 15% alpha track spans the row, and the inner box fills the pct share of it at 85%
            // alpha.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .height(2.dp)
                    .background(color = baseColor.copy(alpha = 0.15f))
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(pct)
                        .height(2.dp)
                        .background(color = baseColor.copy(alpha = 0.85f))
                )
            }
        }
    }
}
