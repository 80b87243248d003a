/*
 * Exposes the app settings held by the application's settings repository as a StateFlow, routes
 * edits back to that repository, and holds the flags that decide which settings screen the UI
 * shows. loadSettings copies every repository emission into _settings for the ViewModel's
 * lifetime. updateSetting changes that copy at once and writes the whole object back. The toggle
 * and update methods write a single field and let the next emission reach _settings. The show and
 * hide methods swap the main dialog with one sub-screen, while the calculation calendar picker
 * swaps with the free-time screen.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvovio.entropysdefiance.EntropysDefianceApplication
import com.talvovio.entropysdefiance.model.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val TAG = "SettingsViewModel"

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * The cast requires the Application to be an EntropysDefianceApplication; with any other
     * Application type, creating this ViewModel throws ClassCastException.
     */
    private val repository = (application as EntropysDefianceApplication).settingsRepository
    
    /**
     * Holds a default AppSettings until the repository's first emission replaces it, so readers
     * can briefly see defaults.
     */
    private val _settings = MutableStateFlow(AppSettings())
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()
    
    /**
     * Every screen flag starts false and is changed only by the show and hide methods below; none
     * of them is persisted.
     */
    private val _showSettingsDialog = MutableStateFlow(false)
    val showSettingsDialog: StateFlow<Boolean> = _showSettingsDialog.asStateFlow()
    
    private val _showCalendarSelection = MutableStateFlow(false)
    val showCalendarSelection: StateFlow<Boolean> = _showCalendarSelection.asStateFlow()
    
    private val _showColorPaletteSelection = MutableStateFlow(false)
    val showColorPaletteSelection: StateFlow<Boolean> = _showColorPaletteSelection.asStateFlow()
    
    // Statistics screen state
    private val _showStatisticsScreen = MutableStateFlow(false)
    val showStatisticsScreen: StateFlow<Boolean> = _showStatisticsScreen.asStateFlow()
    
    // Settings category states
    private val _showCalendarSettings = MutableStateFlow(false)
    val showCalendarSettings: StateFlow<Boolean> = _showCalendarSettings.asStateFlow()
    
    private val _showAppearanceSettings = MutableStateFlow(false)
    val showAppearanceSettings: StateFlow<Boolean> = _showAppearanceSettings.asStateFlow()
    
    private val _showGesturesSettings = MutableStateFlow(false)
    val showGesturesSettings: StateFlow<Boolean> = _showGesturesSettings.asStateFlow()
    
    private val _showBackupSettings = MutableStateFlow(false)
    val showBackupSettings: StateFlow<Boolean> = _showBackupSettings.asStateFlow()
    
    private val _showFreeTimeSettings = MutableStateFlow(false)
    val showFreeTimeSettings: StateFlow<Boolean> = _showFreeTimeSettings.asStateFlow()
    
    private val _showFileSyncSettings = MutableStateFlow(false)
    val showFileSyncSettings: StateFlow<Boolean> = _showFileSyncSettings.asStateFlow()
    
    private val _showPermissionsSettings = MutableStateFlow(false)
    val showPermissionsSettings: StateFlow<Boolean> = _showPermissionsSettings.asStateFlow()
    
    private val _showCalculationCalendarSelection = MutableStateFlow(false)
    val showCalculationCalendarSelection: StateFlow<Boolean> = _showCalculationCalendarSelection.asStateFlow()

    init {
        Log.d(TAG, "Initializing SettingsViewModel")
        loadSettings()
    }

    private fun loadSettings() {
        Log.d(TAG, "Loading settings from repository")
        viewModelScope.launch {
            // collect suspends for as long as viewModelScope lives. This one coroutine keeps
            // _settings in step with every later repository change, including the ones made by the
            // single-field methods.
            repository.settingsFlow.collect { settings ->
                Log.d(TAG, "Received settings update: $settings")
                _settings.value = settings
            }
        }
    }

    private fun saveSettings() {
        Log.d(TAG, "Saving settings to repository: ${_settings.value}")
        viewModelScope.launch {
            // Writes whatever _settings holds when this coroutine runs. That is the value
            // updateSetting just set, unless an emission or another update replaced it in between.
            repository.updateAllSettings(_settings.value)
        }
    }

    /**
     * The updater receives the current settings and must return the full new AppSettings, which is
     * shown at once and then saved whole. Example: an updater returning it.copy(leftHanded = true)
     * changes only that field in the saved object.
     */
    fun updateSetting(updater: (AppSettings) -> AppSettings) {
        val oldSettings = _settings.value
        val newSettings = updater(oldSettings)
        Log.d(TAG, "Updating setting from $oldSettings to $newSettings")
        _settings.value = newSettings
        saveSettings()
    }

    /**
     * Negates the value held in _settings at the moment the coroutine runs and stores just that
     * field. _settings itself changes only when the repository emits the result.
     */
    fun toggleCalendarWidget() {
        Log.d(TAG, "Toggling calendar widget visibility")
        viewModelScope.launch {
            val newValue = !_settings.value.showCalendarWidget
            Log.d(TAG, "New showCalendarWidget value: $newValue")
            repository.updateShowCalendarWidget(newValue)
        }
    }

    /**
     * days is forwarded unchanged; no range is checked here.
     */
    fun updateCalendarDaysToShow(days: Int) {
        Log.d(TAG, "Updating calendar days to show: $days")
        viewModelScope.launch {
            repository.updateCalendarDaysToShow(days)
        }
    }

    fun toggleDoubleTapForDialer() {
        Log.d(TAG, "Toggling double tap for dialer")
        viewModelScope.launch {
            val newValue = !_settings.value.enableDoubleTapForDialer
            Log.d(TAG, "New enableDoubleTapForDialer value: $newValue")
            repository.updateEnableDoubleTapDialer(newValue)
        }
    }

    /**
     * Follows the same pattern as the other toggles: negate the held value and store only that
     * field.
     */
    fun toggleDndInZenMode() {
        viewModelScope.launch {
            repository.updateEnableDndInZenMode(!_settings.value.enableDndInZenMode)
        }
    }

    fun toggleDndTotalSilence() {
        viewModelScope.launch {
            repository.updateDndTotalSilence(!_settings.value.dndTotalSilence)
        }
    }

    fun showSettingsDialog() {
        Log.d(TAG, "Showing settings dialog")
        _showSettingsDialog.value = true
    }

    /**
     * Clears the main dialog along with the calendar and palette pickers; the other sub-screen
     * flags keep their values.
     */
    fun hideSettingsDialog() {
        Log.d(TAG, "Hiding settings dialog")
        _showSettingsDialog.value = false
        _showCalendarSelection.value = false
        _showColorPaletteSelection.value = false
    }

    /**
     * A sub-screen replaces the main dialog instead of stacking on it, and its matching hide
     * method turns the dialog back on.
     */
    fun showCalendarSelection() {
        Log.d(TAG, "Showing calendar selection")
        _showSettingsDialog.value = false
        _showCalendarSelection.value = true
    }

    fun hideCalendarSelection() {
        Log.d(TAG, "Hiding calendar selection")
        _showCalendarSelection.value = false
        _showSettingsDialog.value = true
    }

    /**
     * The theme string is forwarded unchecked, and the new value reaches settings through the
     * repository's next emission.
     */
    fun updateColorTheme(theme: String) {
        Log.d(TAG, "Updating color theme to: $theme")
        viewModelScope.launch {
            repository.updateColorTheme(theme)
        }
    }

    /**
     * Uses the same read-negate-store pattern as the other toggles.
     */
    fun toggleLeftHanded() {
        viewModelScope.launch {
            val newValue = !_settings.value.leftHanded
            repository.updateLeftHanded(newValue)
        }
    }

    fun showColorPaletteSelection() {
        Log.d(TAG, "Showing color palette selection")
        _showSettingsDialog.value = false
        _showColorPaletteSelection.value = true
    }

    fun hideColorPaletteSelection() {
        Log.d(TAG, "Hiding color palette selection")
        _showColorPaletteSelection.value = false
        _showSettingsDialog.value = true
    }

    fun showStatisticsScreen() {
        Log.d(TAG, "Showing statistics screen")
        _showSettingsDialog.value = false
        _showStatisticsScreen.value = true
    }

    fun hideStatisticsScreen() {
        Log.d(TAG, "Hiding statistics screen")
        _showStatisticsScreen.value = false
        _showSettingsDialog.value = true
    }
    
    // Settings category navigation functions
    fun showCalendarSettings() {
        // Every category screen below follows the same pairing: show clears the main dialog and
        // sets its own flag, and hide reverses both.
        Log.d(TAG, "Showing calendar settings")
        _showSettingsDialog.value = false
        _showCalendarSettings.value = true
    }
    
    fun hideCalendarSettings() {
        Log.d(TAG, "Hiding calendar settings")
        _showCalendarSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showAppearanceSettings() {
        Log.d(TAG, "Showing appearance settings")
        _showSettingsDialog.value = false
        _showAppearanceSettings.value = true
    }
    
    fun hideAppearanceSettings() {
        Log.d(TAG, "Hiding appearance settings")
        _showAppearanceSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showGesturesSettings() {
        Log.d(TAG, "Showing gestures settings")
        _showSettingsDialog.value = false
        _showGesturesSettings.value = true
    }
    
    fun hideGesturesSettings() {
        Log.d(TAG, "Hiding gestures settings")
        _showGesturesSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showBackupSettings() {
        Log.d(TAG, "Showing backup settings")
        _showSettingsDialog.value = false
        _showBackupSettings.value = true
    }
    
    fun hideBackupSettings() {
        Log.d(TAG, "Hiding backup settings")
        _showBackupSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showFreeTimeSettings() {
        Log.d(TAG, "Showing free time settings")
        _showSettingsDialog.value = false
        _showFreeTimeSettings.value = true
    }
    
    fun hideFreeTimeSettings() {
        Log.d(TAG, "Hiding free time settings")
        _showFreeTimeSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showFileSyncSettings() {
        Log.d(TAG, "Showing file sync settings")
        _showSettingsDialog.value = false
        _showFileSyncSettings.value = true
    }
    
    fun hideFileSyncSettings() {
        Log.d(TAG, "Hiding file sync settings")
        _showFileSyncSettings.value = false
        _showSettingsDialog.value = true
    }
    
    fun showPermissionsSettings() {
        Log.d(TAG, "Showing permissions settings")
        _showSettingsDialog.value = false
        _showPermissionsSettings.value = true
    }
    
    fun hidePermissionsSettings() {
        Log.d(TAG, "Hiding permissions settings")
        _showPermissionsSettings.value = false
        _showSettingsDialog.value = true
    }
    
    /**
     * This picker is nested under the free-time screen, so it swaps with that flag instead of the
     * main dialog, and hiding it returns to the free-time screen.
     */
    fun showCalculationCalendarSelection() {
        Log.d(TAG, "Showing calculation calendar selection")
        _showFreeTimeSettings.value = false
        _showCalculationCalendarSelection.value = true
    }
    
    fun hideCalculationCalendarSelection() {
        Log.d(TAG, "Hiding calculation calendar selection")
        _showCalculationCalendarSelection.value = false
        _showFreeTimeSettings.value = true
    }
    
    /**
     * The ratio is forwarded as given; no range is checked here.
     */
    fun updateProductivityRatio(ratio: Float) {
        Log.d(TAG, "Updating productivity ratio to: $ratio")
        viewModelScope.launch {
            repository.updateProductivityRatio(ratio)
        }
    }
    
    /**
     * The whole set goes in a single call, and an empty set is forwarded as it is.
     */
    fun updateCalculationCalendarIds(calendarIds: Set<Long>) {
        Log.d(TAG, "Updating calculation calendar IDs: $calendarIds")
        viewModelScope.launch {
            repository.updateCalculationCalendarIds(calendarIds)
        }
    }
}
