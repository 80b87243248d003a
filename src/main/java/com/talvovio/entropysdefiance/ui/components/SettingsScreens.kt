/*
 * Assembles the settings hub and its sub-pages from the page and row pieces in SettingsItems. The
 * hub passes each choice to a SettingsViewModel method or, for Zen Mode, to the caller's callback.
 * Most sub-pages take their state and callbacks as parameters. The permissions, backup and
 * statistics pages instead work with system services, activity-result launchers or TaskViewModel
 * directly. Permission statuses are read on demand rather than observed, so that page rebuilds
 * itself from a counter. The statistics page loads its counts once for each TaskViewModel.
 */
package com.talvovio.entropysdefiance.ui.components

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.Manifest
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.data.BackupRepository
import com.talvovio.entropysdefiance.exportTasksToCsvFile
import com.talvovio.entropysdefiance.importTasksCsvFile
import com.talvovio.entropysdefiance.model.AppSettings
import com.talvovio.entropysdefiance.model.DeviceCalendar
import com.talvovio.entropysdefiance.ui.theme.SYSTEM_COLOR_THEME
import com.talvovio.entropysdefiance.ui.theme.availableColorPalettes
import com.talvovio.entropysdefiance.utils.ZenModeManager
import com.talvovio.entropysdefiance.utils.buildDefaultLauncherIntent
import com.talvovio.entropysdefiance.utils.isAppDefaultLauncher
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import com.talvovio.entropysdefiance.viewmodel.SettingsViewModel
import com.talvovio.entropysdefiance.viewmodel.TaskViewModel
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The settings hub: the two gesture switches, then one entry per settings category. */
@Composable
fun SettingsScreen(appSettings: AppSettings, settingsViewModel: SettingsViewModel, onZenModeSettings: () -> Unit) {
    // Unlike SettingsPage, this header puts the title first and a close icon at the end that calls
    // hideSettingsDialog. There is no back arrow.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            Row(Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", Modifier.weight(1f), MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
                IconButton(
                    onClick = settingsViewModel::hideSettingsDialog,
                    content = ComposableSingletonsSettingsDialogKt.closeSettingsIcon
                )
            }
            // The list takes the remaining height through weight(1f) and scrolls, while the header
            // row stays in place.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                // Only onToggle is passed, so the switch's new value is ignored and the view model
                // must flip the stored flag itself.
                SettingsSwitchItem(
                    title = "Double Tap for Dialer",
                    subtitle = "Double-tap the home screen to open the phone",
                    checked = appSettings.enableDoubleTapForDialer,
                    onToggle = settingsViewModel::toggleDoubleTapForDialer
                )
                SettingsSwitchItem(
                    title = "Left-Handed",
                    subtitle = "Buttons and lists on the left side",
                    checked = appSettings.leftHanded,
                    onToggle = settingsViewModel::toggleLeftHanded
                )
                SettingsActionItem("Calendar", "Agenda widget and calendars", settingsViewModel::showCalendarSettings)
                SettingsActionItem("Appearance", "Color theme", settingsViewModel::showAppearanceSettings)
                SettingsActionItem("Free Time", "Productivity ratio and calculation calendars", settingsViewModel::showFreeTimeSettings)
                SettingsActionItem("File Sync", "Where tasks.json lives", settingsViewModel::showFileSyncSettings)
                SettingsActionItem("Permissions", "Calendar, Do Not Disturb, device lock, launcher", settingsViewModel::showPermissionsSettings)
                // Zen Mode is the one entry not routed through settingsViewModel; the caller
                // decides what it opens.
                SettingsActionItem("Zen Mode", "Do Not Disturb during a session", onZenModeSettings)
                SettingsActionItem("Backup", "Export and import tasks as CSV", settingsViewModel::showBackupSettings)
                SettingsActionItem("Statistics", "Task counts", settingsViewModel::showStatisticsScreen)
            }
        }
    }
}

/** The system-derived theme and every named palette; the current one is highlighted. */
@Composable
fun ColorPaletteSelectionScreen(appSettings: AppSettings, onSelect: (String) -> Unit, onBack: () -> Unit) {
    // The system option comes first, ahead of the palettes' display names. Selection compares
    // colorTheme to each name as a plain string, so a stored theme that matches none of them marks
    // no row.
    SettingsPage("Color Theme", onBack) {
        (listOf(SYSTEM_COLOR_THEME) + availableColorPalettes.map { it.displayName }).forEach { name ->
            SelectableTextRow(name, appSettings.colorTheme == name) { onSelect(name) }
        }
    }
}

/** Calendars with a switch each for whether [selectedIds] holds them, plus select and deselect all. */
@Composable
fun CalendarSelectionScreen(
    title: String,
    calendars: List<DeviceCalendar>,
    selectedIds: Set<Long>,
    onToggle: (Long) -> Unit,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onBack: () -> Unit
) {
    // Select All and Deselect All go straight to the caller. This screen never changes selectedIds
    // itself, so the switches update only when a new set is passed in.
    SettingsPage(title, onBack) {
        Row {
            TextButton(onClick = onSelectAll) { Text("Select All") }
            TextButton(onClick = onDeselectAll) { Text("Deselect All") }
        }
        // Each switch shows whether the calendar's id is in the set. A tap sends only that id and
        // leaves adding or removing it to onToggle.
        calendars.forEach { calendar ->
            SettingsSwitchItem(
                title = calendar.name,
                subtitle = calendar.account,
                checked = calendar.id in selectedIds,
                onToggle = { onToggle(calendar.id) }
            )
        }
    }
}

/**
 * Slider moves go to onProductivityRatioChange while the shown percent comes from appSettings. The
 * label therefore changes only once the stored ratio flows back in.
 */
@Composable
fun FreeTimeSettingsScreen(
    appSettings: AppSettings,
    onProductivityRatioChange: (Float) -> Unit,
    onCalculationCalendarsClick: () -> Unit,
    onBack: () -> Unit
) {
    SettingsPage("Free Time", onBack) {
        // With 0f..1f and 9 steps the ratio snaps to tenths. The label rounds ratio times 100, so
        // 0.5 shows 50% and a stored 0.333 shows 33%.
        SettingsSliderItem(
            title = "Productivity Ratio",
            subtitle = "Share of free hours you expect to use",
            value = appSettings.productivityRatio,
            onValueChange = onProductivityRatioChange,
            valueRange = 0f..1f,
            steps = 9,
            label = "${(appSettings.productivityRatio * 100).roundToInt()}%"
        )
        SettingsActionItem("Calculation Calendars", "Calendars whose events count as busy time", onCalculationCalendarsClick)
    }
}

/**
 * Shows displayPath exactly as given. Choosing a folder and re-reading the file are left to the
 * caller's callbacks.
 */
@Composable
fun FileSyncSettingsScreen(displayPath: String, onChooseFolder: () -> Unit, onSyncNow: () -> Unit, onBack: () -> Unit) {
    SettingsPage("File Sync", onBack) {
        Text(displayPath, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(vertical = 12.dp))
        SettingsActionItem("Choose Folder", "Keep tasks.json in another folder", onChooseFolder)
        SettingsActionItem("Sync Now", "Read the tasks from the file again", onSyncNow)
    }
}

/** Each permission's status with its request; Refresh status reads them all again. */
@Composable
fun PermissionsSettingsScreen(calendarViewModel: CalendarViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both helpers are remembered, so recomposition reuses them instead of building a new
    // ZenModeManager or looking up the service again.
    val zenModeManager = remember { ZenModeManager(context) }
    val notificationManager = remember { context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    // The counter feeds key() below. Each refresh first updates the calendar permission state in
    // the view model, then bumps the counter.
    var refreshes by remember { mutableIntStateOf(0) }
    val refresh: () -> Unit = {
        calendarViewModel.updatePermissionState()
        refreshes++
    }
    // Both launchers call refresh on return whatever the result, so statuses are re-read after any
    // flow started through them. Do Not Disturb access is opened with a plain startActivity, so
    // its status changes only through Refresh status.
    val calendarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }
    val resultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refresh() }
    val status = { granted: Boolean -> if (granted) "Granted" else "Not granted: tap to request" }
    // Every status is read again whenever refreshes changes.
    key(refreshes) {
        // Changing the key discards and rebuilds this composition, so plain reads such as
        // isNotificationPolicyAccessGranted run again. Remembered state inside, such as the page's
        // scroll position, also starts over.
        SettingsPage("Permissions", onBack) {
            SettingsActionItem("Calendar Access", status(calendarViewModel.hasCalendarPermission.value)) {
                calendarLauncher.launch(Manifest.permission.READ_CALENDAR)
            }
            SettingsActionItem("Do Not Disturb Access", status(notificationManager.isNotificationPolicyAccessGranted)) {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            }
            SettingsActionItem("Device Lock for Zen Mode", status(zenModeManager.isDeviceAdminEnabled())) {
                // The cast requires the composition's context to be a ComponentActivity; any other
                // context throws ClassCastException here.
                zenModeManager.requestDeviceAdminPermission(context as ComponentActivity, resultLauncher)
            }
            SettingsActionItem("Default Launcher", status(isAppDefaultLauncher(context))) {
                // The default-launcher intent also goes through resultLauncher, so coming back
                // from it re-reads this status.
                resultLauncher.launch(buildDefaultLauncherIntent(context))
            }
            TextButton(onClick = refresh, content = ComposableSingletonsPermissionsSettingsScreenKt.refreshStatusLabel)
        }
    }
}

/** Export writes every task to a CSV file the user creates; import adds the rows of a chosen one. */
@Composable
fun BackupSettingsScreen(taskViewModel: TaskViewModel, settingsViewModel: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that one BackupRepository serves both launchers across recompositions.
    val backupRepository = remember { BackupRepository(context) }
    // Both run on the main thread, where their toasts must be shown.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { exportTasksToCsvFile(settingsViewModel, context, uri, backupRepository) }
    }
    // A cancelled picker returns a null uri, and neither launcher then starts any work.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { importTasksCsvFile(context, uri, backupRepository, taskViewModel) }
    }
    SettingsPage("Backup", onBack) {
        // The string "tasks.csv" is only the suggested file name; the user can change it and the
        // location in the system picker.
        SettingsActionItem("Export Tasks", "Save all tasks to a CSV file") { exportLauncher.launch("tasks.csv") }
        SettingsActionItem("Import Tasks", "Add the tasks of a CSV file") { importLauncher.launch(arrayOf("text/*")) }
    }
}

@Composable
fun StatisticsScreen(taskViewModel: TaskViewModel, onBack: () -> Unit) {
    // produceState starts from an empty list, so the page first draws no rows and fills in once
    // the counts load. Keying on taskViewModel reloads them for a new view model, but later task
    // changes do not. With no oldest date, that row shows "None".
    val rows by produceState(emptyList<Pair<String, String>>(), taskViewModel) {
        value = listOf(
            "Total Tasks" to taskViewModel.getTotalTaskCount().toString(),
            "Completed" to taskViewModel.getCompletedTaskCount().toString(),
            "Pending" to taskViewModel.getPendingTaskCount().toString(),
            "Oldest Task" to (taskViewModel.getOldestTaskDate()?.format(DateTimeFormatter.ofPattern("d MMM yyyy")) ?: "None")
        )
    }
    SettingsPage("Statistics", onBack) {
        // Rows appear in list order. Each label takes the free width through its weight, which
        // pushes the value to the end in the primary color.
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                Text(label, Modifier.weight(1f), MaterialTheme.colorScheme.onBackground)
                Text(value, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
