/*
 * Runs the app's single activity and its Compose tree. MainActivity sets up the edge-to-edge
 * window, creates the view models from one AndroidViewModelFactory and applies the palette
 * resolved from settings. TaskApp then checks three gates in order: the tutorial, loaded settings
 * and a chosen task file. After those it picks one AppScreen from view model flags and two local
 * flags by a fixed priority, and pairs each screen with the back action that clears its flag.
 * TaskApp also ties side effects to state: an app refresh and deadline check on resume, and Do Not
 * Disturb during Zen sessions. HomeScreen draws the horizon header, agenda, task list, action
 * buttons and app drawer, and the drawer's swipe progress moves and fades both layers.
 */
package com.talvovio.entropysdefiance

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.talvovio.entropysdefiance.data.TaskFileRepository
import com.talvovio.entropysdefiance.model.AppSettings
import com.talvovio.entropysdefiance.model.TimeHorizon
import com.talvovio.entropysdefiance.ui.components.AddTaskScreen
import com.talvovio.entropysdefiance.ui.components.AlignmentScreen
import com.talvovio.entropysdefiance.ui.components.AppDrawer
import com.talvovio.entropysdefiance.ui.components.AppearanceSettingsScreen
import com.talvovio.entropysdefiance.ui.components.BackupSettingsScreen
import com.talvovio.entropysdefiance.ui.components.CalendarAgendaWidget
import com.talvovio.entropysdefiance.ui.components.CalendarSelectionScreen
import com.talvovio.entropysdefiance.ui.components.CalendarSettingsScreen
import com.talvovio.entropysdefiance.ui.components.ColorPaletteSelectionScreen
import com.talvovio.entropysdefiance.ui.components.DrawerTransition
import com.talvovio.entropysdefiance.ui.components.FileSyncSettingsScreen
import com.talvovio.entropysdefiance.ui.components.FreeTimeSettingsScreen
import com.talvovio.entropysdefiance.ui.components.PermissionsSettingsScreen
import com.talvovio.entropysdefiance.ui.components.SettingsScreen
import com.talvovio.entropysdefiance.ui.components.StatisticsScreen
import com.talvovio.entropysdefiance.ui.components.StorageSetupScreen
import com.talvovio.entropysdefiance.ui.components.TaskList
import com.talvovio.entropysdefiance.ui.components.TimeHorizonProgressBar
import com.talvovio.entropysdefiance.ui.components.WelcomeScreen
import com.talvovio.entropysdefiance.ui.components.ZenModeDurationDialog
import com.talvovio.entropysdefiance.ui.components.ZenModeScreen
import com.talvovio.entropysdefiance.ui.components.ZenModeSettingsScreen
import com.talvovio.entropysdefiance.ui.components.rememberDrawerSwipeState
import com.talvovio.entropysdefiance.ui.theme.AppScreen
import com.talvovio.entropysdefiance.ui.theme.EntropysDefianceTheme
import com.talvovio.entropysdefiance.ui.theme.HorizonView
import com.talvovio.entropysdefiance.ui.theme.horizonTransition
import com.talvovio.entropysdefiance.ui.theme.resolveColorPalette
import com.talvovio.entropysdefiance.ui.theme.screenTransition
import com.talvovio.entropysdefiance.utils.ZenModeManager
import com.talvovio.entropysdefiance.viewmodel.AlignmentViewModel
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import com.talvovio.entropysdefiance.viewmodel.LauncherViewModel
import com.talvovio.entropysdefiance.viewmodel.SettingsViewModel
import com.talvovio.entropysdefiance.viewmodel.TaskViewModel
import com.talvovio.entropysdefiance.viewmodel.TutorialViewModel
import com.talvovio.entropysdefiance.viewmodel.ZenModeViewModel

/**
 * MainActivity only configures the window and starts Compose. Every view model below comes from
 * the same factory through viewModel(), which scopes it to this activity, so the viewModel(factory
 * = factory) call inside TaskApp gets instances from the same store.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Draw behind the system bars, keep them visible with light icons
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.show(WindowInsetsCompat.Type.systemBars())
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
        // getInstance(application) returns a shared factory that builds AndroidViewModel
        // subclasses with the Application passed in. Each view model in this file needs that
        // factory.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        setContent {
            val context = LocalContext.current
            // Settings ViewModel - loaded once at app root
            val settingsVm: SettingsViewModel = viewModel(factory = factory)
            // AppSettings() stands in until the settings flow first emits, so the first frames use
            // the default colour theme.
            val settings by settingsVm.settings.collectAsState(initial = AppSettings())
            // Resolve the active color palette, recomputed only when the theme changes
            val palette = remember(settings.colorTheme) {
                resolveColorPalette(settings.colorTheme, context)
            }
            EntropysDefianceTheme(palette = palette) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val taskViewModel: TaskViewModel = viewModel(factory = factory)
                    val launcherViewModel: LauncherViewModel = viewModel(factory = factory)
                    val calendarViewModel: CalendarViewModel = viewModel(factory = factory)
                    val zenModeViewModel: ZenModeViewModel = viewModel(factory = factory)
                    val tutorialViewModel: TutorialViewModel = viewModel(factory = factory)
                    // Hand the TaskViewModel to the ZenModeViewModel
                    LaunchedEffect(Unit) {
                        zenModeViewModel.setTaskViewModel(taskViewModel)
                    }
                    // Reuse the SettingsViewModel created above for the theme
                    TaskApp(taskViewModel, launcherViewModel, calendarViewModel, settingsVm, factory, zenModeViewModel, tutorialViewModel)
                }
            }
        }
    }
}

/**
 * The app's root: the welcome pages until the tutorial is done, the storage setup until a task file
 * is chosen, then the screen the view models' state calls for, changing through [screenTransition].
 */
@Composable
fun TaskApp(
    taskViewModel: TaskViewModel,
    launcherViewModel: LauncherViewModel,
    calendarViewModel: CalendarViewModel,
    settingsViewModel: SettingsViewModel,
    factory: ViewModelProvider.Factory,
    zenModeViewModel: ZenModeViewModel,
    tutorialViewModel: TutorialViewModel
) {
    // TaskApp reads each view model flow through collectAsState, so any change to those flows
    // recomposes this function and recomputes the screen choice below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // AlignmentViewModel is created here, not in MainActivity, but it comes from the same activity
    // store, so it lives as long as the others.
    val alignmentViewModel: AlignmentViewModel = viewModel(factory = factory)
    // The State object is kept, not just its value, so HomeScreen and its pointer handlers can
    // read the current settings later rather than a copy taken at this recomposition.
    val appSettings = settingsViewModel.settings.collectAsState()
    val settings = appSettings.value
    val tasks by taskViewModel.tasks.collectAsState()
    val isWelcomeVisible by tutorialViewModel.isWelcomeVisible.collectAsState()
    val isAlignmentActive = alignmentViewModel.isAlignmentActive.collectAsState()
    val alignmentHorizon by alignmentViewModel.currentAlignmentHorizon.collectAsState()
    val zenModeState by zenModeViewModel.zenModeState.collectAsState()
    val showDurationDialog by zenModeViewModel.showDurationDialog.collectAsState()
    val selectedZenTask by zenModeViewModel.selectedTask.collectAsState()
    val showSettings by settingsViewModel.showSettingsDialog.collectAsState()
    val showCalendarSettings by settingsViewModel.showCalendarSettings.collectAsState()
    val showCalendarSelection by settingsViewModel.showCalendarSelection.collectAsState()
    val showAppearanceSettings by settingsViewModel.showAppearanceSettings.collectAsState()
    val showColorPaletteSelection by settingsViewModel.showColorPaletteSelection.collectAsState()
    val showFreeTimeSettings by settingsViewModel.showFreeTimeSettings.collectAsState()
    val showCalculationCalendarSelection by settingsViewModel.showCalculationCalendarSelection.collectAsState()
    val showFileSyncSettings by settingsViewModel.showFileSyncSettings.collectAsState()
    val showPermissionsSettings by settingsViewModel.showPermissionsSettings.collectAsState()
    val showBackupSettings by settingsViewModel.showBackupSettings.collectAsState()
    val showStatisticsScreen by settingsViewModel.showStatisticsScreen.collectAsState()
    val availableCalendars by calendarViewModel.availableCalendars.collectAsState()
    // These two flags live in remember, unlike the view model flags, so they last only as long as
    // this composition does.
    var showAddTask by remember { mutableStateOf(false) }
    var showZenModeSettings by remember { mutableStateOf(false) }
    // settingsLoaded is handed only to SettingsCollector, so that collector is the one place it
    // can become true. Until then the storage gate below is not evaluated.
    val settingsLoaded = remember { mutableStateOf(false) }
    val fileRepository = remember { TaskFileRepository(context) }

    // The grant result is ignored. Whether the user allows or denies, the calendar view model
    // re-reads its permission state.
    val calendarPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        calendarViewModel.updatePermissionState()
    }
    // collect never returns while TaskApp is composed, and it is cancelled when TaskApp leaves
    // composition. SettingsCollector gets the permission launcher, so it can ask for calendar
    // access from inside the collection.
    LaunchedEffect(Unit) {
        (context.applicationContext as EntropysDefianceApplication).settingsRepository.settingsFlow
            .collect(SettingsCollector(context, calendarPermissionLauncher, calendarViewModel, settingsLoaded))
    }
    // The chosen folder gets (or keeps) its tasks.json, whose content:// location becomes the task file.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch {
            // If createTaskFileInTree returns null, the stored path stays as it was, and the
            // storage setup screen remains while that path is empty.
            fileRepository.createTaskFileInTree(uri)?.let { taskViewModel.updateFilePath(it) }
        }
    }
    // Passing null starts the folder picker with no suggested starting location. Both the storage
    // setup screen and the file sync settings use this same callback.
    val chooseFolder = { folderPicker.launch(null) }

    // Apps are listed again and deadline horizons checked each time the launcher comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, the observer is added once per owner. A lifecycle that is
    // already resumed sends the catch-up ON_RESUME to a new observer, so the refresh also runs as
    // soon as the effect starts.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                launcherViewModel.refreshApps()
                taskViewModel.checkAndUpdateDeadlineTaskHorizons()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result of LifecycleObserverDisposable is what this effect returns. It receives the
        // owner and the observer, and it runs when the owner changes or TaskApp leaves
        // composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // While a Zen session runs, Do Not Disturb is applied as the Zen mode settings ask, and the
    // previous filter comes back when the session ends.
    val notificationManager = remember { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    // The effect is keyed only on isActive, so the DnD settings are read when a session starts or
    // ends. Changing them mid-session has no effect until the next change of isActive.
    DisposableEffect(zenModeState.isActive) {
        // The filter is captured before any change, so onDispose can put back whatever the user
        // had, not a fixed mode.
        val previousFilter = notificationManager.currentInterruptionFilter
        // Without policy access granted, setInterruptionFilter is refused by the platform. In that
        // case the session runs without DnD, and nothing is restored on dispose.
        val applyDnd = zenModeState.isActive && settings.enableDndInZenMode &&
            notificationManager.isNotificationPolicyAccessGranted
        if (applyDnd) {
            // Total silence maps to INTERRUPTION_FILTER_NONE, which blocks everything. Otherwise
            // PRIORITY still lets the user's priority interruptions through.
            notificationManager.setInterruptionFilter(
                if (settings.dndTotalSilence) NotificationManager.INTERRUPTION_FILTER_NONE
                else NotificationManager.INTERRUPTION_FILTER_PRIORITY
            )
        }
        // onDispose also runs if TaskApp leaves composition during a session, so the filter is
        // restored even without completing the task.
        onDispose { if (applyDnd) notificationManager.setInterruptionFilter(previousFilter) }
    }

    when {
        // The gates are checked top to bottom. The tutorial hides everything else, even when
        // settings are loaded and a file is set.
        isWelcomeVisible -> WelcomeScreen(MaterialTheme.colorScheme.primary) { tutorialViewModel.dismissTutorial() }
        // An empty full-size box fills the screen until settings load. This keeps a blank
        // taskFilePath in the default settings from showing the storage setup screen for a moment.
        !settingsLoaded.value -> Box(Modifier.fillMaxSize())
        settings.taskFilePath.isEmpty() -> StorageSetupScreen(MaterialTheme.colorScheme.primary, chooseFolder)
        else -> {
            // The first true flag wins. For example, with both showSettings and
            // showCalendarSettings true, CalendarSettings is shown. Its back action clears only
            // its own flag, so Settings becomes the screen on the next recomposition. That is how
            // nested settings pages stack.
            val screen = when {
                zenModeState.isActive -> AppScreen.ZenMode
                isAlignmentActive.value -> AppScreen.Alignment
                showDurationDialog -> AppScreen.ZenDurationDialog
                showAddTask -> AppScreen.AddTask
                showCalendarSelection -> AppScreen.CalendarSelection
                showCalculationCalendarSelection -> AppScreen.CalculationCalendarSelection
                showColorPaletteSelection -> AppScreen.ColorPaletteSelection
                showCalendarSettings -> AppScreen.CalendarSettings
                showAppearanceSettings -> AppScreen.AppearanceSettings
                showFreeTimeSettings -> AppScreen.FreeTimeSettings
                showFileSyncSettings -> AppScreen.FileSyncSettings
                showPermissionsSettings -> AppScreen.PermissionsSettings
                showZenModeSettings -> AppScreen.ZenModeSettings
                showBackupSettings -> AppScreen.BackupSettings
                showStatisticsScreen -> AppScreen.Statistics
                showSettings -> AppScreen.Settings
                else -> AppScreen.Home
            }
            // Each screen's back action clears exactly the flag that selected it, so pressing back
            // moves down the priority list one step at a time.
            val back: () -> Unit = when (screen) {
                AppScreen.Alignment -> alignmentViewModel::cancelAlignment
                AppScreen.ZenDurationDialog -> zenModeViewModel::hideDurationDialog
                AppScreen.AddTask -> { { showAddTask = false } }
                AppScreen.CalendarSelection -> settingsViewModel::hideCalendarSelection
                AppScreen.CalculationCalendarSelection -> settingsViewModel::hideCalculationCalendarSelection
                AppScreen.ColorPaletteSelection -> settingsViewModel::hideColorPaletteSelection
                AppScreen.CalendarSettings -> settingsViewModel::hideCalendarSettings
                AppScreen.AppearanceSettings -> settingsViewModel::hideAppearanceSettings
                AppScreen.FreeTimeSettings -> settingsViewModel::hideFreeTimeSettings
                AppScreen.FileSyncSettings -> settingsViewModel::hideFileSyncSettings
                AppScreen.PermissionsSettings -> settingsViewModel::hidePermissionsSettings
                AppScreen.ZenModeSettings -> { { showZenModeSettings = false } }
                AppScreen.BackupSettings -> settingsViewModel::hideBackupSettings
                AppScreen.Statistics -> settingsViewModel::hideStatisticsScreen
                AppScreen.Settings -> settingsViewModel::hideSettingsDialog
                // Zen mode is left only by completing its task.
                else -> { {} }
            }
            // Home disables this handler, so back there goes to HomeScreen's drawer handler or the
            // activity's default. For ZenMode the handler stays enabled with an empty action,
            // which swallows back.
            BackHandler(enabled = screen != AppScreen.Home, onBack = back)
            // Keyed on the AppScreen value, so switching screens animates with screenTransition,
            // which gets both the old and the new screen.
            AnimatedContent(
                targetState = screen,
                transitionSpec = { screenTransition(initialState, targetState) },
                label = "screen"
            ) { target ->
                when (target) {
                    // HomeScreen receives State objects, not values, so its pointerInput(Unit)
                    // handlers, which are never restarted, still read current settings and
                    // alignment state.
                    AppScreen.Home -> HomeScreen(
                        taskViewModel, launcherViewModel, calendarViewModel, settingsViewModel,
                        alignmentViewModel, zenModeViewModel, appSettings, isAlignmentActive
                    ) { showAddTask = true }
                    AppScreen.AddTask -> AddTaskScreen(
                        onAddTask = taskViewModel::addTask,
                        onAddDeadlineTask = taskViewModel::addDeadlineTask,
                        onDismiss = back
                    )
                    AppScreen.Alignment -> AlignmentScreen(
                        currentHorizon = alignmentHorizon,
                        tasks = tasks,
                        onNext = { alignmentViewModel.moveToNextHorizon() },
                        onClose = back,
                        onAddTask = taskViewModel::addTask,
                        onAddDeadlineTask = taskViewModel::addDeadlineTask,
                        onDeleteTask = taskViewModel::deleteTask,
                        onMoveTask = taskViewModel::moveTask,
                        onEditTask = taskViewModel::updateTask
                    )
                    // Zen mode is started before the device is locked, so the session is already
                    // active, and ZenMode is the chosen screen, when the device is unlocked again.
                    AppScreen.ZenDurationDialog -> ZenModeDurationDialog(
                        onDurationSelected = { duration ->
                            zenModeViewModel.startZenMode(duration)
                            ZenModeManager(context).lockDevice()
                        },
                        onDismiss = back,
                        task = selectedZenTask
                    )
                    // canComplete is always true here, and completing the task is the only way
                    // out, since back is swallowed.
                    AppScreen.ZenMode -> ZenModeScreen(
                        task = zenModeState.currentTask,
                        canComplete = true,
                        onCompleteTask = { zenModeViewModel.completeCurrentTask() }
                    )
                    // The Zen mode settings flag is local to TaskApp, so SettingsScreen opens that
                    // page through this callback rather than through the settings view model.
                    AppScreen.Settings -> SettingsScreen(settings, settingsViewModel) { showZenModeSettings = true }
                    AppScreen.CalendarSettings -> CalendarSettingsScreen(
                        appSettings = settings,
                        onBack = back,
                        onToggleCalendarWidget = settingsViewModel::toggleCalendarWidget,
                        onCalendarDaysChange = settingsViewModel::updateCalendarDaysToShow,
                        onCalendarSelectionClick = settingsViewModel::showCalendarSelection
                    )
                    // Here the selection comes from each calendar's own selected flag and is
                    // toggled through the calendar view model. The calculation selection below
                    // uses the same screen with a separate id set stored in settings.
                    AppScreen.CalendarSelection -> CalendarSelectionScreen(
                        title = "Calendar Selection",
                        calendars = availableCalendars,
                        selectedIds = availableCalendars.filter { it.selected }.map { it.id }.toSet(),
                        onToggle = calendarViewModel::toggleCalendarSelection,
                        onSelectAll = calendarViewModel::selectAllCalendars,
                        onDeselectAll = calendarViewModel::deselectAllCalendars,
                        onBack = back
                    )
                    AppScreen.CalculationCalendarSelection -> CalendarSelectionScreen(
                        title = "Calculation Calendars",
                        calendars = availableCalendars,
                        selectedIds = settings.calculationCalendarIds,
                        onToggle = { id ->
                            val ids = settings.calculationCalendarIds
                            settingsViewModel.updateCalculationCalendarIds(if (id in ids) ids - id else ids + id)
                        },
                        onSelectAll = { settingsViewModel.updateCalculationCalendarIds(availableCalendars.map { it.id }.toSet()) },
                        onDeselectAll = { settingsViewModel.updateCalculationCalendarIds(emptySet()) },
                        onBack = back
                    )
                    AppScreen.AppearanceSettings -> AppearanceSettingsScreen(
                        appSettings = settings,
                        onBack = back,
                        onColorPaletteClick = settingsViewModel::showColorPaletteSelection
                    )
                    AppScreen.ColorPaletteSelection -> ColorPaletteSelectionScreen(settings, settingsViewModel::updateColorTheme, back)
                    AppScreen.FreeTimeSettings -> FreeTimeSettingsScreen(
                        settings,
                        settingsViewModel::updateProductivityRatio,
                        settingsViewModel::showCalculationCalendarSelection,
                        back
                    )
                    // The screen shows a display form of the stored content location. Choosing a
                    // new folder goes through the same picker as first-time setup.
                    AppScreen.FileSyncSettings -> FileSyncSettingsScreen(
                        fileRepository.getDisplayPath(settings.taskFilePath),
                        chooseFolder,
                        taskViewModel::syncFromFile,
                        back
                    )
                    AppScreen.PermissionsSettings -> PermissionsSettingsScreen(calendarViewModel, back)
                    AppScreen.ZenModeSettings -> ZenModeSettingsScreen(
                        appSettings = settings,
                        onToggleDndInZenMode = settingsViewModel::toggleDndInZenMode,
                        onToggleDndTotalSilence = settingsViewModel::toggleDndTotalSilence,
                        onBack = back
                    )
                    AppScreen.BackupSettings -> BackupSettingsScreen(taskViewModel, settingsViewModel, back)
                    AppScreen.Statistics -> StatisticsScreen(taskViewModel, back)
                    // No route leads here: nothing in the app hides apps.
                    AppScreen.HiddenAppsSettings -> Unit
                }
            }
        }
    }
}

/**
 * Home: the horizon's title, time left and calendar above its task list, the floating actions, and
 * the app drawer that an upward swipe brings up.
 */
@Composable
private fun HomeScreen(
    taskViewModel: TaskViewModel,
    launcherViewModel: LauncherViewModel,
    calendarViewModel: CalendarViewModel,
    settingsViewModel: SettingsViewModel,
    alignmentViewModel: AlignmentViewModel,
    zenModeViewModel: ZenModeViewModel,
    appSettings: State<AppSettings>,
    isAlignmentActive: State<Boolean>,
    onAddTask: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = appSettings.value
    val tasks by taskViewModel.tasks.collectAsState()
    val events by calendarViewModel.events.collectAsState()
    val freeTime by calendarViewModel.freeTimeMetric.collectAsState()
    val apps by launcherViewModel.apps.collectAsState()
    val isFabExpanded = remember { mutableStateOf(false) }
    val showAppDrawer = remember { mutableStateOf(false) }
    var isPeeking by remember { mutableStateOf(false) }
    val drawerState = rememberDrawerSwipeState(scope)
    // The base horizon is always Today. Peeking is the only way another horizon is shown on home.
    val horizon = TimeHorizon.Today
    // Peeking shows the next TimeHorizon entry, and the modulo wraps the last entry back to the
    // first. HorizonView carries isPeeking along with the horizon, so each AnimatedContent below
    // changes whenever either one changes.
    val shownHorizon = HorizonView(if (isPeeking) TimeHorizon.entries[(horizon.ordinal + 1) % TimeHorizon.entries.size] else horizon, isPeeking)
    // The calendar view model follows the shown horizon, so peeking also moves the agenda and the
    // free time figure to the peeked horizon.
    LaunchedEffect(shownHorizon.horizon) { calendarViewModel.updateTimeHorizon(shownHorizon.horizon) }
    // Restarting this effect when the flag flips cancels any running open or close, so a quick
    // reversal starts from the current progress.
    LaunchedEffect(showAppDrawer.value) { if (showAppDrawer.value) drawerState.open() else drawerState.close() }
    val closeDrawer = { showAppDrawer.value = false }
    // This handler is enabled only while the drawer flag is set, so back closes the drawer before
    // anything else on home.
    BackHandler(enabled = showAppDrawer.value, onBack = closeDrawer)
    // Holding + peeks at the next horizon until release; a tap still opens and closes the actions.
    val fabInteractions = remember { MutableInteractionSource() }
    var isHeldPeek by remember { mutableStateOf(false) }
    // The hold threshold is the platform's long-press timeout, so a peek begins just when a long
    // press would.
    val longPressMillis = LocalViewConfiguration.current.longPressTimeoutMillis
    LaunchedEffect(fabInteractions) {
        var hold: Job? = null
        fabInteractions.interactions.collect {
            when (it) {
                is PressInteraction.Press -> {
                    // isHeldPeek is cleared only on a new press. After a long hold it is still
                    // true when the FAB's click handler runs on release, and that handler then
                    // ignores the click.
                    isHeldPeek = false
                    // The timer is a child of this collecting coroutine. If the press ends before
                    // the delay, cancelling it leaves isPeeking untouched.
                    hold = launch { delay(longPressMillis); isHeldPeek = true; isPeeking = true }
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    hold?.cancel()
                    // Only a peek started by holding is ended on release. A peek toggled with the
                    // small action button stays on.
                    if (isHeldPeek) isPeeking = false
                }
            }
        }
    }
    // The task list takes the drags over it, so an upward drag it leaves over (the list at its end
    // or too short to scroll) opens the drawer, as detectAppDrawerDrag does on the rest of home.
    val listLeftover = remember {
        object : NestedScrollConnection {
            /**
             * A negative y in available is an upward drag the list could not use. Only direct user
             * input counts, so fling leftovers do not open the drawer.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.UserInput && available.y < 0f) showAppDrawer.value = true
                // Nothing is consumed, so outer nested-scroll parents still receive the full
                // leftover.
                return Offset.Zero
            }
        }
    }

    // The sheet height comes from the full home box, and the drawer swipe state uses it to turn
    // drag distance into progress.
    Box(Modifier.fillMaxSize().onSizeChanged { drawerState.sheetHeightPx = it.height.toFloat() }) {
        Column(
            Modifier.fillMaxSize()
                .graphicsLayer {
                    translationY = DrawerTransition.homeTranslationY(drawerState.progress, size.height)
                    alpha = DrawerTransition.homeAlpha(drawerState.progress)
                }
                .pointerInput(Unit) { detectAppDrawerDrag(showAppDrawer) }
                .nestedScroll(listLeftover)
                .pointerInput(Unit) { dialerAndSettingsTaps(launcherViewModel, appSettings, settingsViewModel, isAlignmentActive, isFabExpanded) }
                .safeDrawingPadding()
        ) {
            // The calendar area: the horizon's title and time, then the agenda sharing the height
            // with the task list.
            Column(
                (if (settings.showCalendarWidget) Modifier.weight(1f) else Modifier).fillMaxWidth()
                    .pointerInput(Unit) { alignmentAndCalendarTaps(alignmentViewModel, context, launcherViewModel, calendarViewModel) }
            ) {
                Column(Modifier.padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AnimatedContent(shownHorizon, transitionSpec = { horizonTransition(initialState, targetState) }, label = "horizon") {
                        Text(it.horizon.title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
                    }
                    TimeHorizonProgressBar(shownHorizon.horizon, showLabel = true)
                    // With no free time metric yet, the line is left out. The format rounds to one
                    // decimal, so 3.46 hours shows as 3.5, using the default locale's decimal
                    // separator.
                    freeTime?.let {
                        Text(
                            "%.1f productive hours available".format(it.productiveHoursAvailable),
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                        )
                    }
                }
                if (settings.showCalendarWidget) {
                    CalendarAgendaWidget(
                        events = events,
                        onEventClick = { launcherViewModel.openCalendarEvent(it.eventId, it.calendarId, it.beginMillis, it.endMillis) },
                        modifier = Modifier.weight(1f),
                        leftHanded = settings.leftHanded
                    )
                }
            }
            // The task list is keyed on the same shownHorizon as the title, so peeking animates
            // both together.
            AnimatedContent(shownHorizon, Modifier.weight(1f), transitionSpec = { horizonTransition(initialState, targetState) }, label = "tasks") {
                TaskList(
                    timeHorizon = it.horizon,
                    tasks = tasks,
                    onCompleteTask = remember { TaskCompleter(taskViewModel) },
                    onMoveTask = remember { TaskMover(taskViewModel) },
                    onLongPressTask = zenModeViewModel::showDurationDialogForTask,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        // The action buttons follow the handedness setting to the bottom start or end. They fade
        // with drawer progress but are not moved, unlike the home column.
        Column(
            Modifier.align(if (settings.leftHanded) Alignment.BottomStart else Alignment.BottomEnd)
                .graphicsLayer { alpha = DrawerTransition.homeAlpha(drawerState.progress) }
                .safeDrawingPadding().padding(24.dp),
            horizontalAlignment = if (settings.leftHanded) Alignment.Start else Alignment.End,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The small actions show only while the menu is expanded, stacked above the main
            // button in this order.
            if (isFabExpanded.value) {
                SmallFloatingActionButton(onClick = { isPeeking = !isPeeking }, content = ComposableSingletonsMainActivityKt.peekNextTimeHorizonIcon)
                // The menu collapses before the insert intent is sent, so it is closed even when
                // no app handles the intent.
                SmallFloatingActionButton(onClick = {
                    isFabExpanded.value = false
                    try {
                        // NEW_TASK starts the calendar editor in its own task. If no app handles
                        // ACTION_INSERT, the exception is caught and only logged.
                        context.startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        Log.e("TaskApp", "No calendar app to add an event: ${e.message}", e)
                    }
                }, content = ComposableSingletonsMainActivityKt.addCalendarEventIcon)
                SmallFloatingActionButton(onClick = {
                    isFabExpanded.value = false
                    onAddTask()
                }, content = ComposableSingletonsMainActivityKt.addTaskIcon)
            }
            // A tap toggles the menu and ends any peek the tap button started. After a long hold,
            // isHeldPeek is still true, so that click changes nothing.
            FloatingActionButton(onClick = {
                if (!isHeldPeek) {
                    isFabExpanded.value = !isFabExpanded.value
                    isPeeking = false
                }
            }, interactionSource = fabInteractions) { Icon(Icons.Default.Add, "Actions") }
        }
        // The drawer is composed only while the swipe state reports it visible, and it is drawn
        // above home in this Box.
        if (drawerState.isVisible) {
            AppDrawer(
                apps = apps,
                onAppClick = {
                    closeDrawer()
                    launcherViewModel.launchApp(it.packageName, it.activityClassName, it.shortcutId)
                },
                modifier = Modifier.graphicsLayer {
                    // The drawer's offset and fade use the same progress value as home's, so the
                    // two layers stay in step during a swipe.
                    translationY = DrawerTransition.drawerTranslationY(drawerState.progress, size.height)
                    alpha = DrawerTransition.drawerAlpha(drawerState.progress)
                },
                onClose = closeDrawer,
                onUninstall = { launcherViewModel.uninstallApp(it.packageName) },
                onReset = { launcherViewModel.resetAppCounter(it.usageKey) },
                startAligned = settings.leftHanded
            )
        }
    }
}
