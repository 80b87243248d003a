package com.talvovio.entropysdefiance.model

/**
 * Data class holding the application's user-configurable preferences.
 *
 * @property showCalendarWidget Whether to display the calendar widget.
 * @property calendarDaysToShow Number of days to display.
 * @property selectedCalendarIds IDs of calendars to pull events from.
 * @property calculationCalendarIds IDs of calendars used for productivity calculation.
 * @property productivityRatio The target productivity ratio.
 * @property colorTheme The selected color theme (e.g., "System").
 * @property leftHanded Whether the left-handed layout is enabled.
 * @property enableDoubleTapForDialer Whether a double-tap opens the phone dialer.
 * @property enableAutomaticBackup Toggles periodic task file backups.
 * @property backupIntervalHours Time between automated backups.
 * @property taskFilePath Custom location for the task file.
 * @property tutorialCompleted Whether the tutorial has been finished.
 * @property enableDndInZenMode Whether Do Not Disturb is turned on during a Zen session.
 * @property dndTotalSilence Whether that Do Not Disturb silences everything rather than allowing
 * priority interruptions.
 */
data class AppSettings(
    val showCalendarWidget: Boolean = true,
    val calendarDaysToShow: Int = 7,
    val selectedCalendarIds: Set<Long> = emptySet(),
    val calculationCalendarIds: Set<Long> = emptySet(),
    val productivityRatio: Float = 0.5f,
    val colorTheme: String = "System",
    val leftHanded: Boolean = false,
    val enableDoubleTapForDialer: Boolean = true,
    val enableAutomaticBackup: Boolean = false,
    val backupIntervalHours: Int = 24,
    val taskFilePath: String = "",
    val tutorialCompleted: Boolean = false,
    val enableDndInZenMode: Boolean = false,
    val dndTotalSilence: Boolean = false
)
