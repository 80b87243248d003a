/*
 * Stores the app's user settings in a Preferences DataStore and exposes them as a stream of
 * AppSettings values. Reads go through settingsFlow, which turns each stored snapshot into an
 * AppSettings object key by key. Any key that was never written takes its value from a
 * default-constructed AppSettings. Writes go through the update functions, each running one
 * DataStore edit transaction on a single key, or on every key for updateAllSettings.
 * PreferencesKeys is the shared mapping from setting to key name and type, used by the reader, the
 * writers and the debug dump alike. Write failures are logged and swallowed rather than thrown to
 * the caller.
 */
package com.talvovio.entropysdefiance.data

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.talvovio.entropysdefiance.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * Repository for managing app settings using DataStore.
 */
class SettingsRepository(private val dataStore: DataStore<Preferences>) {
    // Secondary constructor taking a Context
    constructor(context: Context) : this(context.settingsDataStore)

    // Keys for settings
    internal object PreferencesKeys {
        // These key names are what is saved on disk, so renaming a string orphans values stored
        // under the old name, and settingsFlow then falls back to the default for that setting.
        val SHOW_CALENDAR_WIDGET = booleanPreferencesKey("show_calendar_widget")
        val CALENDAR_DAYS_TO_SHOW = intPreferencesKey("calendar_days_to_show")
        val ENABLE_DOUBLE_TAP_DIALER = booleanPreferencesKey("enable_double_tap_dialer")
        val COLOR_THEME = stringPreferencesKey("color_theme")
        val LEFT_HANDED = booleanPreferencesKey("left_handed")
        val ENABLE_AUTOMATIC_BACKUP = booleanPreferencesKey("enable_automatic_backup")
        val BACKUP_INTERVAL_HOURS = intPreferencesKey("backup_interval_hours")
        // Calendar IDs are kept as string sets because Preferences has no Long-set type. Writers
        // convert with toString and settingsFlow parses back with toLongOrNull, dropping
        // unparseable entries, so {"12","x"} reads as {12}. A stored empty set reads back as empty
        // rather than as the default, because only a missing key falls back.
        val SELECTED_CALENDAR_IDS = stringSetPreferencesKey("selected_calendar_ids")
        val CALCULATION_CALENDAR_IDS = stringSetPreferencesKey("calculation_calendar_ids")
        val PRODUCTIVITY_RATIO = floatPreferencesKey("productivity_ratio")
        val TASK_FILE_PATH = stringPreferencesKey("task_file_path")
        val TUTORIAL_COMPLETED = booleanPreferencesKey("tutorial_completed")
        val ENABLE_DND_IN_ZEN_MODE = booleanPreferencesKey("enable_dnd_in_zen_mode")
        val DND_TOTAL_SILENCE = booleanPreferencesKey("dnd_total_silence")
    }

    // Get the settings as a Flow
    val settingsFlow: Flow<AppSettings> = dataStore.data
        .catch { exception ->
            // Fall back to empty preferences when the store can't be read
            if (exception is IOException) {
                // An IOException while reading becomes one empty snapshot, so the map below builds
                // an AppSettings entirely from defaults instead of failing the collector.
                emit(emptyPreferences())
            } else {
                // Any other failure is rethrown and ends the flow for its collector.
                throw exception
            }
        }
        .map { preferences ->
            val defaults = AppSettings()
            // Each emission builds a fresh AppSettings, where a missing key reads as null and
            // takes the matching default field. Adding a setting therefore needs a key above, a
            // line here and a line in updateAllSettings.
            AppSettings(
                showCalendarWidget = preferences[PreferencesKeys.SHOW_CALENDAR_WIDGET] ?: defaults.showCalendarWidget,
                calendarDaysToShow = preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW] ?: defaults.calendarDaysToShow,
                enableDoubleTapForDialer = preferences[PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] ?: defaults.enableDoubleTapForDialer,
                colorTheme = preferences[PreferencesKeys.COLOR_THEME] ?: defaults.colorTheme,
                leftHanded = preferences[PreferencesKeys.LEFT_HANDED] ?: defaults.leftHanded,
                enableAutomaticBackup = preferences[PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] ?: defaults.enableAutomaticBackup,
                backupIntervalHours = preferences[PreferencesKeys.BACKUP_INTERVAL_HOURS] ?: defaults.backupIntervalHours,
                selectedCalendarIds = preferences[PreferencesKeys.SELECTED_CALENDAR_IDS]
                    ?.mapNotNull { it.toLongOrNull() }?.toSet() ?: defaults.selectedCalendarIds,
                calculationCalendarIds = preferences[PreferencesKeys.CALCULATION_CALENDAR_IDS]
                    ?.mapNotNull { it.toLongOrNull() }?.toSet() ?: defaults.calculationCalendarIds,
                productivityRatio = preferences[PreferencesKeys.PRODUCTIVITY_RATIO] ?: defaults.productivityRatio,
                taskFilePath = preferences[PreferencesKeys.TASK_FILE_PATH] ?: defaults.taskFilePath,
                tutorialCompleted = preferences[PreferencesKeys.TUTORIAL_COMPLETED] ?: defaults.tutorialCompleted,
                enableDndInZenMode = preferences[PreferencesKeys.ENABLE_DND_IN_ZEN_MODE] ?: defaults.enableDndInZenMode,
                dndTotalSilence = preferences[PreferencesKeys.DND_TOTAL_SILENCE] ?: defaults.dndTotalSilence
            )
        }

    // Update functions
    suspend fun updateShowCalendarWidget(show: Boolean) {
        Log.d("SettingsRepository", "Saving showCalendarWidget: $show")
        try {
            // edit is a read-modify-write transaction that suspends until the change is written.
            // Concurrent edits from the other updaters are applied one after another, so a
            // single-key write leaves the other keys intact.
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.SHOW_CALENDAR_WIDGET] = show
            }
            Log.d("SettingsRepository", "Successfully saved showCalendarWidget")
        } catch (e: Exception) {
            // Exceptions are logged, not rethrown, so the caller cannot tell a failed save from a
            // successful one, and settingsFlow keeps emitting the old value.
            Log.e("SettingsRepository", "Error saving showCalendarWidget: ${e.message}", e)
        }
    }

    /**
     * The count is stored as given with no range check, so zero or a negative number is saved
     * unchanged.
     */
    suspend fun updateCalendarDaysToShow(days: Int) {
        Log.d("SettingsRepository", "Saving calendarDaysToShow: $days")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW] = days
            }
            Log.d("SettingsRepository", "Successfully saved calendarDaysToShow")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving calendarDaysToShow: ${e.message}", e)
        }
    }

    /**
     * Single-key write and the same log-and-swallow handling as the other updaters.
     */
    suspend fun updateEnableDoubleTapDialer(enable: Boolean) {
        Log.d("SettingsRepository", "Saving enableDoubleTapDialer: $enable")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] = enable
            }
            Log.d("SettingsRepository", "Successfully saved enableDoubleTapDialer")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving enableDoubleTapDialer: ${e.message}", e)
        }
    }

    /**
     * Any string is accepted, and the name is not checked against a list here, so an unknown theme
     * is stored and read back as is.
     */
    suspend fun updateColorTheme(theme: String) {
        Log.d("SettingsRepository", "Saving colorTheme: $theme")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.COLOR_THEME] = theme
            }
            Log.d("SettingsRepository", "Successfully saved colorTheme")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving colorTheme: ${e.message}", e)
        }
    }

    /**
     * Unlike the updaters above, this one logs only on failure, so a successful save leaves no log
     * line.
     */
    suspend fun updateLeftHanded(leftHanded: Boolean) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.LEFT_HANDED] = leftHanded
            }
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving leftHanded: ${e.message}", e)
        }
    }

    suspend fun updateSelectedCalendarIds(calendarIds: Set<Long>) {
        Log.d("SettingsRepository", "Saving selectedCalendarIds: $calendarIds")
        try {
            // Converted to strings before the edit block so the transform only assigns. An empty
            // input set is stored as an empty set, which later reads back as empty rather than as
            // the default.
            val ids = calendarIds.map { it.toString() }.toSet()
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.SELECTED_CALENDAR_IDS] = ids
            }
            Log.d("SettingsRepository", "Successfully saved selectedCalendarIds")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving selectedCalendarIds: ${e.message}", e)
        }
    }

    /**
     * Same conversion and storage as updateSelectedCalendarIds, but under the separate calculation
     * key, so the two ID sets change independently of each other.
     */
    suspend fun updateCalculationCalendarIds(calendarIds: Set<Long>) {
        Log.d("SettingsRepository", "Saving calculationCalendarIds: $calendarIds")
        try {
            val ids = calendarIds.map { it.toString() }.toSet()
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.CALCULATION_CALENDAR_IDS] = ids
            }
            Log.d("SettingsRepository", "Successfully saved calculationCalendarIds")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving calculationCalendarIds: ${e.message}", e)
        }
    }

    /**
     * No bounds check is made on the ratio, so NaN or negative values are stored as they are.
     */
    suspend fun updateProductivityRatio(ratio: Float) {
        Log.d("SettingsRepository", "Saving productivityRatio: $ratio")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.PRODUCTIVITY_RATIO] = ratio
            }
            Log.d("SettingsRepository", "Successfully saved productivityRatio")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving productivityRatio: ${e.message}", e)
        }
    }

    /**
     * Writes every key in one edit transaction, so settingsFlow emits a single snapshot with all
     * fields changed together rather than one emission per field. Fields that are unchanged in the
     * argument are simply rewritten with the same values.
     */
    suspend fun updateAllSettings(settings: AppSettings) {
        Log.d("SettingsRepository", "Saving all settings: $settings")
        try {
            // Both ID sets are converted to string sets outside the transaction, the same way the
            // single-set updaters do it.
            val cids = settings.selectedCalendarIds.map { it.toString() }.toSet()
            val cals = settings.calculationCalendarIds.map { it.toString() }.toSet()
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.SHOW_CALENDAR_WIDGET] = settings.showCalendarWidget
                // These assignments cover all fourteen keys in PreferencesKeys, matching the
                // fields read in settingsFlow. Any key left out here would keep its previously
                // stored value after a full save.
                preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW] = settings.calendarDaysToShow
                preferences[PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER] = settings.enableDoubleTapForDialer
                preferences[PreferencesKeys.COLOR_THEME] = settings.colorTheme
                preferences[PreferencesKeys.LEFT_HANDED] = settings.leftHanded
                preferences[PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] = settings.enableAutomaticBackup
                preferences[PreferencesKeys.BACKUP_INTERVAL_HOURS] = settings.backupIntervalHours
                preferences[PreferencesKeys.SELECTED_CALENDAR_IDS] = cids
                preferences[PreferencesKeys.CALCULATION_CALENDAR_IDS] = cals
                preferences[PreferencesKeys.PRODUCTIVITY_RATIO] = settings.productivityRatio
                preferences[PreferencesKeys.TASK_FILE_PATH] = settings.taskFilePath
                preferences[PreferencesKeys.TUTORIAL_COMPLETED] = settings.tutorialCompleted
                preferences[PreferencesKeys.ENABLE_DND_IN_ZEN_MODE] = settings.enableDndInZenMode
                preferences[PreferencesKeys.DND_TOTAL_SILENCE] = settings.dndTotalSilence
            }
            Log.d("SettingsRepository", "Successfully saved all settings")
        } catch (e: Exception) {
            // A failed transaction changes none of the keys, because edit commits its changes only
            // when the whole block completes.
            Log.e("SettingsRepository", "Error saving all settings: ${e.message}", e)
        }
    }
    /**
     * Logs the value only after a successful edit, so a failure shows up as the error line alone.
     */
    suspend fun updateAutomaticBackup(enabled: Boolean) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.ENABLE_AUTOMATIC_BACKUP] = enabled
            }
            Log.d("SettingsRepository", "Updated automatic backup setting: $enabled")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error updating automatic backup setting: ${e.message}", e)
        }
    }

    /**
     * The interval is stored as given with no lower bound, so zero hours is saved unchanged.
     */
    suspend fun updateBackupInterval(hours: Int) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.BACKUP_INTERVAL_HOURS] = hours
            }
            Log.d("SettingsRepository", "Updated backup interval setting: $hours hours")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error updating backup interval setting: ${e.message}", e)
        }
    }

    /**
     * The path is stored verbatim, and nothing here checks that it exists or can be read.
     */
    suspend fun updateTaskFilePath(path: String) {
        Log.d("SettingsRepository", "Saving taskFilePath: $path")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.TASK_FILE_PATH] = path
            }
            Log.d("SettingsRepository", "Successfully saved taskFilePath")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving taskFilePath: ${e.message}", e)
        }
    }

    /**
     * Single-key write, logged before and after like the calendar and theme updaters.
     */
    suspend fun updateTutorialCompleted(completed: Boolean) {
        Log.d("SettingsRepository", "Saving tutorialCompleted: $completed")
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.TUTORIAL_COMPLETED] = completed
            }
            Log.d("SettingsRepository", "Successfully saved tutorialCompleted")
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving tutorialCompleted: ${e.message}", e)
        }
    }

    /**
     * Logs only on failure, like updateLeftHanded.
     */
    suspend fun updateEnableDndInZenMode(enable: Boolean) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.ENABLE_DND_IN_ZEN_MODE] = enable
            }
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving enableDndInZenMode: ${e.message}", e)
        }
    }

    /**
     * Independent of the zen-mode flag above; each boolean is saved under its own key.
     */
    suspend fun updateDndTotalSilence(totalSilence: Boolean) {
        try {
            dataStore.edit { preferences ->
                preferences[PreferencesKeys.DND_TOTAL_SILENCE] = totalSilence
            }
        } catch (e: Exception) {
            Log.e("SettingsRepository", "Error saving dndTotalSilence: ${e.message}", e)
        }
    }

    /**
     * Debug function to dump all DataStore contents
     */
    suspend fun dumpDataStoreContents() {
        try {
            // first() takes one snapshot and stops collecting. There is no IOException fallback
            // here as in settingsFlow, so a read failure goes straight to the catch below.
            val preferences = dataStore.data.first()
            Log.d("SettingsRepository", "DataStore Contents:")
            Log.d("SettingsRepository", "----------------")

            // Get some known keys and their values
            val showCalendarWidget = preferences[PreferencesKeys.SHOW_CALENDAR_WIDGET]
            // Keys that were never written print as null rather than as their AppSettings
            // defaults, because the raw snapshot is read without the fallback that settingsFlow
            // applies.
            val calendarDaysToShow = preferences[PreferencesKeys.CALENDAR_DAYS_TO_SHOW]
            val enableDoubleTapDialer = preferences[PreferencesKeys.ENABLE_DOUBLE_TAP_DIALER]
            val colorTheme = preferences[PreferencesKeys.COLOR_THEME]
            val selectedCalendarIds = preferences[PreferencesKeys.SELECTED_CALENDAR_IDS]

            Log.d("SettingsRepository", "SHOW_CALENDAR_WIDGET: $showCalendarWidget")
            Log.d("SettingsRepository", "CALENDAR_DAYS_TO_SHOW: $calendarDaysToShow")
            Log.d("SettingsRepository", "ENABLE_DOUBLE_TAP_DIALER: $enableDoubleTapDialer")
            Log.d("SettingsRepository", "COLOR_THEME: $colorTheme")
            Log.d("SettingsRepository", "SELECTED_CALENDAR_IDS: $selectedCalendarIds")

            // Log every stored key
            Log.d("SettingsRepository", "All Keys:")
            // asMap lists every stored entry, including any key name not declared in
            // PreferencesKeys, so values left behind under renamed keys appear here.
            preferences.asMap().forEach { (key, value) ->
                Log.d("SettingsRepository", "${key.name}: $value")
            }

            Log.d("SettingsRepository", "----------------")
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a failed dump does not pass an Exception on to
            // its caller.
            Log.e("SettingsRepository", "Error dumping DataStore contents: ${e.message}", e)
        }
    }
}
