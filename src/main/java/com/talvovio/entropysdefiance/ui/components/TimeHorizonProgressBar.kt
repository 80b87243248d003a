package com.talvovio.entropysdefiance.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/**
 * Progress bar that visually represents the current time within a specific time horizon.
 * 
 * @param timeHorizon The TimeHorizon value
 * @param modifier Modifier for the progress bar
 * @param showLabel Whether to show a percentage label
 */
@Composable
fun TimeHorizonProgressBar(
    timeHorizon: TimeHorizon,
    modifier: Modifier = Modifier,
    showLabel: Boolean = false
) {
    val progress = remember(timeHorizon) { calculateProgress(timeHorizon) }
    // Not keyed, so it keeps its old value when timeHorizon changes until the effect below writes
    // the new one.
    val displayedProgress = remember { mutableStateOf(progress) }
    
    // Create a debug log for initialization
    LaunchedEffect(progress) {
        Log.d("TimeHorizonProgressBar", "Initial progress: $progress for $timeHorizon")
    }
    
    // Update every minute to show changes in real time
    LaunchedEffect(timeHorizon) {
        // Runs until the effect is cancelled, when timeHorizon changes or the bar leaves
        // composition.
        while (true) {
            displayedProgress.value = calculateProgress(timeHorizon)
            Log.d("TimeHorizonProgressBar", "Updated progress: ${displayedProgress.value} for $timeHorizon")
            delay(60000) // Update once per minute
        }
    }
    
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
    ) {
        // Background track
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(MaterialTheme.shapes.small)
                .background(
                    color = Color.White.copy(alpha = 0.4f)
                )
        ) {
            // Progress indicator - no corner masking needed since it's inside the track
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(displayedProgress.value)
                    .clip(MaterialTheme.shapes.small)
                    .background(
                        color = Color(0xFFE1FF00)
                    )
            )
        }
        
        // Optional label
        if (showLabel) {
            // toInt truncates, so 0.5003 shows as 50%, and the floor of 0.01 shows as 1%.
            Text(
                text = "${(displayedProgress.value * 100).toInt()}%",
                modifier = Modifier.padding(top = 4.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Calculate how much of the time horizon has elapsed.
 * 
 * @return A float value between 0.01 and 1.0 representing the progress
 */
private fun calculateProgress(timeHorizon: TimeHorizon): Float {
    // Uses the device's default time zone.
    val now = LocalDateTime.now()
    val progress = when (timeHorizon) {
        TimeHorizon.Today -> {
            val startOfDay = now.with(LocalTime.MIN)
            val endOfDay = now.with(LocalTime.MAX)
            // LocalTime.MAX is 23:59:59.999999999 and MINUTES.between truncates, so a day counts
            // 1439 minutes; at 12:00 progress is 720/1439 ≈ 0.5003, and at 23:59 it reaches 1.0.
            val totalMinutes = ChronoUnit.MINUTES.between(startOfDay, endOfDay)
            val elapsedMinutes = ChronoUnit.MINUTES.between(startOfDay, now)
            // Calculate progress as a real percentage based on actual time
            // Ensure minimum 1% progress so bar is always visible
            (elapsedMinutes.toFloat() / totalMinutes).coerceIn(0.01f, 1.0f)
        }
        TimeHorizon.ThisWeek -> {
            // dayOfWeek.value is 1 for Monday through 7 for Sunday, so going back value - 1 days
            // lands on Monday midnight; a week totals 10079 minutes.
            val startOfWeek = now.with(LocalTime.MIN).minusDays(now.dayOfWeek.value - 1L) // Start from Monday
            val endOfWeek = startOfWeek.plusDays(6).with(LocalTime.MAX)
            val totalMinutes = ChronoUnit.MINUTES.between(startOfWeek, endOfWeek)
            val elapsedMinutes = ChronoUnit.MINUTES.between(startOfWeek, now)
            // Calculate progress as a real percentage based on actual time
            // Ensure minimum 1% progress so bar is always visible
            (elapsedMinutes.toFloat() / totalMinutes).coerceIn(0.01f, 1.0f)
        }
        TimeHorizon.ThisMonth -> {
            val startOfMonth = now.withDayOfMonth(1).with(LocalTime.MIN)
            // One month forward then one day back gives the last day of this month, so 28 to 31
            // days are handled; a 30-day month totals 43199 minutes.
            val endOfMonth = startOfMonth.plusMonths(1).minusDays(1).with(LocalTime.MAX)
            val totalMinutes = ChronoUnit.MINUTES.between(startOfMonth, endOfMonth)
            val elapsedMinutes = ChronoUnit.MINUTES.between(startOfMonth, now)
            // Calculate progress as a real percentage based on actual time
            // Ensure minimum 1% progress so bar is always visible
            (elapsedMinutes.toFloat() / totalMinutes).coerceIn(0.01f, 1.0f)
        }
        TimeHorizon.ThisYear -> {
            val startOfYear = now.withMonth(1).withDayOfMonth(1).with(LocalTime.MIN)
            // A 365-day year totals 525599 minutes and a leap year 527039.
            val endOfYear = startOfYear.plusYears(1).minusDays(1).with(LocalTime.MAX)
            val totalMinutes = ChronoUnit.MINUTES.between(startOfYear, endOfYear)
            val elapsedMinutes = ChronoUnit.MINUTES.between(startOfYear, now)
            // Calculate progress as a real percentage based on actual time
            // Ensure minimum 1% progress so bar is always visible
            (elapsedMinutes.toFloat() / totalMinutes).coerceIn(0.01f, 1.0f)
        }
        TimeHorizon.ThisLife -> {
            // Simplified: assumes a current age of 30 and a lifespan of 100 years
            val birthDate = now.minusYears(30)
            val estimatedDeathDate = birthDate.plusYears(100)
            val totalMinutes = ChronoUnit.MINUTES.between(birthDate, estimatedDeathDate)
            val elapsedMinutes = ChronoUnit.MINUTES.between(birthDate, now)
            // For "This Life", actually show the percentage of life lived
            // Ensure minimum 1% progress so bar is always visible
            (elapsedMinutes.toFloat() / totalMinutes).coerceIn(0.01f, 1.0f)
        }
    }
    
    // Always ensure we have at least 1% progress (0.01f) to show the bar
    return progress.coerceAtLeast(0.01f)
}
