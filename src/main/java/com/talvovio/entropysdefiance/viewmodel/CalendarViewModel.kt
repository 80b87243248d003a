package com.talvovio.entropysdefiance.viewmodel

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.talvovio.entropysdefiance.EntropysDefianceApplication
import com.talvovio.entropysdefiance.data.CalendarRepository
import com.talvovio.entropysdefiance.data.SettingsRepository
import com.talvovio.entropysdefiance.model.CalendarEvent
import com.talvovio.entropysdefiance.model.DeviceCalendar
import com.talvovio.entropysdefiance.model.FreeTimeMetric
import com.talvovio.entropysdefiance.model.TimeHorizon
import com.talvovio.entropysdefiance.utils.CalendarTimeCalculator

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

    /**
     * Constant tag identifying this view model's messages.
     */
    private const val TAG = "CalendarViewModel"

/**
 * Holds the calendar list, loaded events and free-time metric, and keeps savedSelectedCalendarIds
 * in step with stored settings. All loading runs in viewModelScope, so every job here ends when
 * the ViewModel is cleared.
 */
class CalendarViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CalendarRepository(application)
    internal val settingsRepository: SettingsRepository
    
    // Holds all fetched events
    private val _events = MutableStateFlow<List<CalendarEvent>>(emptyList())
    val events: StateFlow<List<CalendarEvent>> = _events.asStateFlow()
    
    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // Permission state
    private val _hasCalendarPermission = mutableStateOf(checkCalendarPermission())
    /**
     * Read once when the ViewModel is built; after that it changes only through
     * updatePermissionState, and every load checks this cached value rather than asking the system
     * again.
     */
    val hasCalendarPermission: State<Boolean> = _hasCalendarPermission
    
    // Available calendars
    internal val _availableCalendars = MutableStateFlow<List<DeviceCalendar>>(emptyList())
    val availableCalendars: StateFlow<List<DeviceCalendar>> = _availableCalendars.asStateFlow()
    
    // State for showing calendar selection dialog
    private val _showCalendarSelection = MutableStateFlow(false)
    val showCalendarSelection: StateFlow<Boolean> = _showCalendarSelection.asStateFlow()
    
    // State for free time calculations
    private val _freeTimeMetric = MutableStateFlow<FreeTimeMetric?>(null)
    val freeTimeMetric: StateFlow<FreeTimeMetric?> = _freeTimeMetric.asStateFlow()
    
    // Current time horizon
    private val _currentTimeHorizon = MutableStateFlow(TimeHorizon.Today)
    val currentTimeHorizon: StateFlow<TimeHorizon> = _currentTimeHorizon.asStateFlow()
    
    // Timer for periodic updates
    private var periodicUpdateJob: Job? = null
    
    // Single timer job that manages the next upcoming event update
    private var nextEventUpdateJob: Job? = null
    
    // Track the current calendar days to show
    internal var currentCalendarDays = 7  // Default value
    
    // Track the currently saved selection to detect changes
    internal var savedSelectedCalendarIds: Set<Long> = emptySet()
    
    /**
     * loadCalendars and loadEvents each launch their own coroutine and return at once. loadEvents
     * here therefore reads _availableCalendars as it stood before the refresh, and relies on its
     * fallback to savedSelectedCalendarIds when that list is empty.
     */
    private val calendarChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Calendar change detected, reloading data")
            
            // Important: When a calendar change is detected, we need to reload preferences first
            // to ensure we have the most current selection state
            viewModelScope.launch {
                try {
                    // First, retrieve the latest settings
                    val settings = settingsRepository.settingsFlow.first()
                    savedSelectedCalendarIds = settings.selectedCalendarIds
                    Log.d(TAG, "Receiver: Retrieved saved calendar selection with ${savedSelectedCalendarIds.size} calendars")
                    
                    // Then reload the calendars and events
                    loadCalendars()
                    loadEvents(currentCalendarDays)
                } catch (e: Exception) {
                    // Reloads events using whatever selection is already in memory.
                    Log.e(TAG, "Error refreshing data after calendar change", e)
                    // Try to load events anyway
                    loadEvents(currentCalendarDays)
                }
            }
        }
    }
    
    /**
     * settingsRepository must be assigned before the receiver is registered and the settings
     * observer starts, because both read it and the receiver may fire as soon as it is registered.
     */
    init {
        // Initialize the settings repository
        settingsRepository = (application as EntropysDefianceApplication).settingsRepository
        
        // Register for calendar change notifications
        registerCalendarChangeReceiver()
        
        // Initialize immediately with saved settings
        observeSettings()
    }
    
    /**
     * The collector runs for the life of viewModelScope. isFirstLoad only changes how the first
     * emission is handled.
     */
    private fun observeSettings() {
        viewModelScope.launch {
            var isFirstLoad = true
            
            settingsRepository.settingsFlow.collect { settings ->
                Log.d(TAG, "Received settings update with ${settings.selectedCalendarIds.size} calendars")
                
                // Always save a reference to detect changes
                val previousSelected = savedSelectedCalendarIds
                
                // Store the saved selection IDs for later comparison
                savedSelectedCalendarIds = settings.selectedCalendarIds
                
                // Always update days to show to detect changes in settings
                if (currentCalendarDays != settings.calendarDaysToShow) {
                    // Starts at 7, so a stored value of 7 causes no reload on the first emission.
                    currentCalendarDays = settings.calendarDaysToShow
                    
                    // Force a reload with new day setting
                    loadEvents(currentCalendarDays)
                }
                
                // Special handling for first load to set default calendar selection
                if (isFirstLoad) {
                    isFirstLoad = false
                    
                    // If we have calendars loaded but none selected yet, we need to persist the default selection
                    val calendars = _availableCalendars.value
                    // Runs only if loadCalendars has already filled the list and nothing has been
                    // saved. Otherwise the device defaults are not persisted here.
                    if (calendars.isNotEmpty() && savedSelectedCalendarIds.isEmpty()) {
                        val defaultSelectedIds = calendars
                            .filter { it.selected }
                            .map { it.id }
                            .toSet()
                        
                        // If the device marks no calendar as selected, nothing is written and the
                        // normal change check below still runs.
                        if (defaultSelectedIds.isNotEmpty()) {
                            Log.d(TAG, "First app load: Persisting default calendar selection: $defaultSelectedIds")
                            
                            // Save the default selection to persist it
                            settingsRepository.updateSelectedCalendarIds(defaultSelectedIds)
                            savedSelectedCalendarIds = defaultSelectedIds
                            
                            // Skips the change check for this emission only; the collector keeps
                            // running.
                            return@collect // Return early
                        }
                    }
                }
                
                // Check if the calendar selection has changed
                if (previousSelected != savedSelectedCalendarIds) {
                    // Update calendar check states
                    updateCalendarSelectionState()
                    
                    // Force a reload with new selection
                    loadEvents(currentCalendarDays)
                }
            }
        }
    }
    
    // Update calendar selection states without destroying the list
    internal fun updateCalendarSelectionState() {
        val calendars = _availableCalendars.value
        // An empty saved set leaves the current flags untouched, so clearing every flag is left to
        // deselectAllCalendars.
        if (calendars.isNotEmpty() && savedSelectedCalendarIds.isNotEmpty()) {
            Log.d(TAG, "Updating calendar selection states from settings")
            
            // Create new list with updated selection state
            val updatedCalendars = calendars.map { calendar ->
                calendar.copy(selected = savedSelectedCalendarIds.contains(calendar.id))
            }
            
            _availableCalendars.value = updatedCalendars
        }
    }
    
    /**
     * The content scheme and com.android.calendar authority restrict matches to intents whose data
     * URI belongs to the calendar provider. Registration is on the application context, so
     * onCleared must unregister it.
     */
    private fun registerCalendarChangeReceiver() {
        val filter = IntentFilter().apply {
            addAction("android.intent.action.EVENT_REMINDER")
            addAction("android.intent.action.PROVIDER_CHANGED")
            addDataScheme("content")
            addDataAuthority("com.android.calendar", null)
        }
        
        // Register as a non-exported receiver
        getApplication<Application>().registerReceiver(
            calendarChangeReceiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED
        )
    }
    
    private fun checkCalendarPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            getApplication<Application>(),
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * A denial only updates the flag; loading and periodic updates start only on a grant.
     */
    fun updatePermissionState() {
        _hasCalendarPermission.value = checkCalendarPermission()
        
        if (_hasCalendarPermission.value) {
            loadCalendars()
            loadEvents()
            startPeriodicUpdates()
        }
    }
    
    fun loadCalendars() {
        if (!hasCalendarPermission.value) return
        
        viewModelScope.launch {
            try {
                // Make sure we get the latest settings first
                val settings = settingsRepository.settingsFlow.first()
                savedSelectedCalendarIds = settings.selectedCalendarIds
                Log.d(TAG, "Retrieved saved calendar selection with ${savedSelectedCalendarIds.size} calendars")
                
                // Get available calendars from the repository
                val calendars = repository.getAvailableCalendars()
                
                // Keeps the previous list rather than clearing it.
                if (calendars.isEmpty()) {
                    Log.d(TAG, "No calendars found on device")
                    return@launch
                }
                
                // Check if we have a saved selection
                if (savedSelectedCalendarIds.isNotEmpty()) {
                    // Apply saved selection to the calendar list
                    Log.d(TAG, "Applying saved selection state to ${calendars.size} calendars")
                    val updatedCalendars = calendars.map { calendar ->
                        calendar.copy(selected = savedSelectedCalendarIds.contains(calendar.id))
                    }
                    _availableCalendars.value = updatedCalendars
                } else {
                    // Just use system defaults if no saved selection
                    Log.d(TAG, "Using default selection from device")
                    _availableCalendars.value = calendars
                    
                    // Log the default selected calendars
                    val defaultSelectedIds = calendars.filter { it.selected }.map { it.id }
                    Log.d(TAG, "Default calendar selection: $defaultSelectedIds")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading calendars", e)
            }
        }
    }
    
    /**
     * The default is read at call time. Storing it below makes the periodic, timed and broadcast
     * reloads reuse the same window.
     */
    fun loadEvents(daysInFuture: Int = currentCalendarDays) {
        if (!hasCalendarPermission.value) {
            Log.d(TAG, "Cannot load events: No calendar permission")
            return
        }
        
        currentCalendarDays = daysInFuture
        
        // Calls are not serialized. When several overlap, whichever finishes last decides _events.
        viewModelScope.launch {
            _isLoading.value = true
            
            try {
                // Get selected calendar IDs
                val selectedCalendarIds = _availableCalendars.value
                    .filter { it.selected }
                    .map { it.id }
                    
                // Important: Use savedSelectedCalendarIds if it exists and the UI list doesn't have selections yet
                val calendarIdsToUse = if (selectedCalendarIds.isEmpty() && savedSelectedCalendarIds.isNotEmpty()) {
                    Log.d(TAG, "Using saved calendar IDs for events as UI list is empty: ${savedSelectedCalendarIds.size} calendars")
                    savedSelectedCalendarIds.toList()
                } else {
                    Log.d(TAG, "Loading events with ${selectedCalendarIds.size} selected calendars")
                    selectedCalendarIds
                }
                
                val loadedEvents = repository.getEvents(daysInFuture, calendarIdsToUse)
                _events.value = loadedEvents
                
                // After loading events, calculate free time metric
                calculateFreeTimeMetric()
                
                // Schedule a single update for the next upcoming event
                scheduleNextUpdateForEventTimes(loadedEvents)
            } catch (e: Exception) {
                Log.e(TAG, "Error loading events", e)
                // On failure events and metric are cleared together so the UI never shows a metric
                // for stale events.
                _events.value = emptyList()
                _freeTimeMetric.value = null
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    // Calculate free time metric based on loaded events and time horizon
    private fun calculateFreeTimeMetric() {
        viewModelScope.launch {
            try {
                val settings = settingsRepository.settingsFlow.first()
                
                // Get calculation calendar IDs - use both filtering and productivity ratio
                var calculationCalendarIds = settings.calculationCalendarIds
                val productivityRatio = settings.productivityRatio
                
                // When no calculation calendars are explicitly selected, fall back to display calendars
                if (calculationCalendarIds.isEmpty()) {
                    Log.d(TAG, "No calculation calendars set, using display calendars")
                    calculationCalendarIds = settings.selectedCalendarIds
                }
                
                // Filter events based on calculation calendars if any are selected
                val eventsToCalculate = if (calculationCalendarIds.isNotEmpty()) {
                    _events.value.filter { it.calendarId in calculationCalendarIds }
                } else {
                    // If no calendars are selected at all, use all loaded events
                    _events.value
                }
                
                // Log info about what we're calculating
                Log.d(TAG, 
                    "Calculating free time with ${eventsToCalculate.size} events from " +
                    "${calculationCalendarIds.size} calendars, " +
                    "productivity ratio: $productivityRatio, " +
                    "time horizon: ${_currentTimeHorizon.value}"
                )
                
                // Calculate free time with the productivity ratio
                val metric = CalendarTimeCalculator.calculateFreeTime(
                    eventsToCalculate, 
                    _currentTimeHorizon.value,
                    productivityRatio
                )
                
                _freeTimeMetric.value = metric
                
                Log.d(TAG, 
                    "Free time calculated: ${metric.productiveHoursAvailable} " +
                    "productive hours available"
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error calculating free time metric", e)
                _freeTimeMetric.value = null
            }
        }
    }
    
    // Update time horizon
    fun updateTimeHorizon(timeHorizon: TimeHorizon) {
        // Recalculates only on a real change; events are not reloaded.
        if (_currentTimeHorizon.value != timeHorizon) {
            _currentTimeHorizon.value = timeHorizon
            calculateFreeTimeMetric()
        }
    }
    
    /**
     * The in-memory set is updated before persisting so the settings collector sees no change and
     * does not reload a second time. An unknown ID only logs.
     */
    fun toggleCalendarSelection(calendarId: Long) {
        val currentCalendars = _availableCalendars.value.toMutableList()
        val calendarIndex = currentCalendars.indexOfFirst { it.id == calendarId }
        
        if (calendarIndex != -1) {
            // Toggle the selected state
            val updatedCalendar = currentCalendars[calendarIndex].copy(
                selected = !currentCalendars[calendarIndex].selected
            )
            currentCalendars[calendarIndex] = updatedCalendar
            
            // Update UI state
            _availableCalendars.value = currentCalendars
            
            // Create set of selected calendar IDs
            val selectedIds = currentCalendars
                .filter { it.selected }
                .map { it.id }
                .toSet()
            
            Log.d(TAG, "Saving updated calendar selection: $selectedIds")
            
            // Save the updated selected calendars to settings - ensure it completes before loading events
            viewModelScope.launch {
                try {
                    // Update our in-memory reference immediately
                    savedSelectedCalendarIds = selectedIds
                    
                    // Then persist to storage
                    settingsRepository.updateSelectedCalendarIds(selectedIds)
                    Log.d(TAG, "Successfully saved calendar selection with ${selectedIds.size} calendars")
                    
                    // Reload events with updated calendar selection
                    loadEvents(currentCalendarDays)
                } catch (e: Exception) {
                    Log.e(TAG, "Error saving calendar selection", e)
                }
            }
        } else {
            Log.e(TAG, "Tried to toggle non-existent calendar with ID: $calendarId")
        }
    }
    
    /**
     * Opens this app's page in the system Settings.
     */
    fun getAppSettingsIntent(): Intent {
        return Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", getApplication<Application>().packageName, null)
        }
    }
    
    // Show/hide calendar selection dialog
    fun showCalendarSelectionDialog() {
        _showCalendarSelection.value = true
    }
    
    fun hideCalendarSelectionDialog() {
        _showCalendarSelection.value = false
    }
    
    /**
     * The old loop is cancelled first so that repeated calls from updatePermissionState and
     * initialize leave a single loop. The first reload comes 15 minutes after the start, not
     * immediately.
     */
    private fun startPeriodicUpdates() {
        // Cancel any existing job
        periodicUpdateJob?.cancel()
        
        // Just a simple periodic update every 15 minutes
        periodicUpdateJob = viewModelScope.launch {
            while (true) {
                delay(TimeUnit.MINUTES.toMillis(15))
                loadEvents(currentCalendarDays)
            }
        }
    }
    
    // Schedule an update just for when the next event starts or ends
    private fun scheduleNextUpdateForEventTimes(events: List<CalendarEvent>) {
        // Cancel any existing next update job
        nextEventUpdateJob?.cancel()
        
        // The cancel above runs first, so a reload that finds no events also drops any pending
        // timer.
        if (events.isEmpty()) return
        
        // Taken once so the future-time filter and the delay measure from the same instant.
        val now = LocalDateTime.now()
        
        // Find all event start and end times that are in the future
        val allRelevantTimes = events.flatMap { event ->
            listOf(
                // Include event start time if it's in the future
                event.startTime.takeIf { it.isAfter(now) },
                // Include event end time if it's in the future
                event.endTime.takeIf { it.isAfter(now) }
            ).filterNotNull()
        }
        
        // Find the earliest time
        val nextEventTime = allRelevantTimes.minByOrNull { 
            // UTC is only a fixed sort key for LocalDateTime values; it gives the same order as
            // comparing them directly.
            it.toEpochSecond(ZoneOffset.UTC) 
        } ?: return
        
        // Calculate milliseconds until that time
        val millisUntilNextEvent = ChronoUnit.MILLIS.between(now, nextEventTime)
        
        // Only proceed if the time is positive and within the next 15 minutes
        if (millisUntilNextEvent > 0 && millisUntilNextEvent < TimeUnit.MINUTES.toMillis(15)) {
            // Schedule an update right when the next event starts or ends
            nextEventUpdateJob = viewModelScope.launch {
                delay(millisUntilNextEvent)
                loadEvents(currentCalendarDays)
            }
        }
    }
    
    // Loads all data, so the view model starts with everything in place
    fun initialize() {
        if (hasCalendarPermission.value) {
            viewModelScope.launch {
                try {
                    // Make sure to fetch the latest settings first
                    val settings = settingsRepository.settingsFlow.first()
                    savedSelectedCalendarIds = settings.selectedCalendarIds
                    Log.d(TAG, "Initialize: Retrieved saved calendar selection with ${savedSelectedCalendarIds.size} calendars")
                    
                    // Then load calendars and events
                    loadCalendars()
                    loadEvents(settings.calendarDaysToShow)
                    startPeriodicUpdates()
                } catch (e: Exception) {
                    Log.e(TAG, "Error during initialization", e)
                    // Fall back to basic loading
                    loadCalendars()
                    loadEvents()
                    startPeriodicUpdates()
                }
            }
        }
    }
    
    // Select or deselect all calendars
    fun selectAllCalendars() {
        // Order matches toggleCalendarSelection: the UI first, then the in-memory set, then
        // storage, then a reload.
        val currentCalendars = _availableCalendars.value
        if (currentCalendars.isEmpty()) {
            Log.d(TAG, "No calendars to select")
            return
        }
        
        // Mark all calendars as selected
        val updatedCalendars = currentCalendars.map { calendar ->
            calendar.copy(selected = true)
        }
        
        // Update UI state
        _availableCalendars.value = updatedCalendars
        
        // Get IDs of all calendars
        val allCalendarIds = updatedCalendars.map { it.id }.toSet()
        
        // Save the selection
        viewModelScope.launch {
            try {
                savedSelectedCalendarIds = allCalendarIds
                settingsRepository.updateSelectedCalendarIds(allCalendarIds)
                Log.d(TAG, "Selected all ${allCalendarIds.size} calendars")
                
                // Reload events with all calendars selected
                loadEvents(currentCalendarDays)
            } catch (e: Exception) {
                Log.e(TAG, "Error selecting all calendars", e)
            }
        }
    }
    
    /**
     * An empty saved set is also what loadCalendars treats as "no saved selection". The next
     * loadCalendars call therefore restores the device's own selected flags.
     */
    fun deselectAllCalendars() {
        val currentCalendars = _availableCalendars.value
        if (currentCalendars.isEmpty()) {
            Log.d(TAG, "No calendars to deselect")
            return
        }
        
        // Mark all calendars as unselected
        val updatedCalendars = currentCalendars.map { calendar ->
            calendar.copy(selected = false)
        }
        
        // Update UI state
        _availableCalendars.value = updatedCalendars
        
        // Save empty selection
        viewModelScope.launch {
            try {
                savedSelectedCalendarIds = emptySet()
                settingsRepository.updateSelectedCalendarIds(emptySet())
                Log.d(TAG, "Deselected all calendars")
                
                // Reload events with no calendars selected
                loadEvents(currentCalendarDays)
            } catch (e: Exception) {
                Log.e(TAG, "Error deselecting all calendars", e)
            }
        }
    }
    
    /**
     * viewModelScope cancels the jobs as well. unregisterReceiver throws if the receiver is not
     * registered, which the catch absorbs.
     */
    override fun onCleared() {
        super.onCleared()
        periodicUpdateJob?.cancel()
        nextEventUpdateJob?.cancel()
        try {
            getApplication<Application>().unregisterReceiver(calendarChangeReceiver)
        } catch (e: Exception) {
            // Ignore if receiver wasn't registered
        }
    }
}
