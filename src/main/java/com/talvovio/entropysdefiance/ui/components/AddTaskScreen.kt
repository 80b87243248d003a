/*
 * Builds a full-screen Compose form for creating a task. The task is tied either to a TimeHorizon
 * or to a deadline date plus a number of days. All input lives in remembered state inside
 * AddTaskScreen, and canSubmit is recomputed from that state on every recomposition. That value
 * gates both the top-bar Add button and the keyboard Done actions, which all go through
 * submitTask. A dialog shown while showDatePicker is true lets the user pick the deadline and
 * writes it back as a LocalDate interpreted in UTC.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The caller receives one of two callbacks, depending on the selected mode, and then onDismiss.
 * onAddDeadlineTask defaults to a no-op, so callers that omit it get nothing from deadline-mode
 * submissions.
 */
@Composable
fun AddTaskScreen(
    onAddTask: (title: String, TimeHorizon) -> Unit,
    onAddDeadlineTask: (title: String, LocalDate, daysNeeded: Int) -> Unit = { _, _, _ -> },
    onDismiss: () -> Unit
) {
    // Each value is held by remember only, not rememberSaveable, so it lasts only as long as this
    // composable stays in the composition.
    var title by remember { mutableStateOf("") }
    var selectedHorizon by remember { mutableStateOf(TimeHorizon.Today) }
    // Switching mode only flips this flag; title, deadline, days and selectedHorizon are all kept,
    // so toggling back restores the earlier choices.
    var useDeadline by remember { mutableStateOf(false) }
    var deadline by remember { mutableStateOf<LocalDate?>(null) }
    var days by remember { mutableStateOf("") }
    var showDatePicker by remember { mutableStateOf(false) }

    // In deadline mode a blank or zero days field counts as 0. For example, days "" gives null,
    // then 0, then false; days "0" gives false; days "3" with a chosen deadline gives true.
    val canSubmit = when {
        title.isBlank() -> false
        useDeadline -> deadline != null && (days.toIntOrNull() ?: 0) > 0
        else -> true
    }
    // Every submit path (the Add button and both Done actions) goes through this guard. Because
    // canSubmit has already required a non-null deadline and a positive numeric days value, the !!
    // and toInt below see valid input.
    fun submitTask() {
        if (!canSubmit) return
        if (useDeadline) onAddDeadlineTask(title, deadline!!, days.toInt())
        else onAddTask(title, selectedHorizon)
        onDismiss()
    }
    val focusRequester = remember { FocusRequester() }
    // With Unit as the key, the effect runs once when the screen first enters composition, so the
    // title field is focused as soon as it opens.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    val accent = MaterialTheme.colorScheme.primary
    val onBackground = MaterialTheme.colorScheme.onBackground
    val dimmed = onBackground.copy(alpha = 0.4f)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add a task") },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Go Back", tint = onBackground) }
                },
                actions = {
                    TextButton(onClick = ::submitTask, enabled = canSubmit) {
                        // The colour is switched by hand alongside enabled, so the label visibly
                        // dims while submission is blocked.
                        Text(
                            "Add",
                            color = if (canSubmit) accent else dimmed,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(36.dp)
        ) {
            Spacer(Modifier.height(16.dp))
            // Only the title field receives focusRequester, which makes it the target of the
            // initial focus request above.
            UnderlinedInput(
                title, { title = it },
                "What needs doing?",
                accent, onBackground, dimmed,
                MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Light, textAlign = TextAlign.Center),
                KeyboardOptions(imeAction = ImeAction.Done),
                KeyboardActions(onDone = { submitTask() }),
                Modifier.focusRequester(focusRequester)
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each label is highlighted when its mode is active, and the two conditions are
                // exact opposites, so exactly one is highlighted at a time.
                ModeLabel("Time Horizon", !useDeadline, accent, dimmed) { useDeadline = false }
                ModeLabel("Deadline", useDeadline, accent, dimmed) { useDeadline = true }
            }

            if (useDeadline) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The pattern has no explicit locale, so day and month names follow the
                    // device's default locale. Tapping anywhere on the full-width text opens the
                    // date dialog.
                    Text(
                        deadline?.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy")) ?: "Select deadline",
                        modifier = Modifier.fillMaxWidth().clickable { showDatePicker = true }.padding(vertical = 4.dp),
                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Light,
                        color = if (deadline != null) onBackground else dimmed,
                        textAlign = TextAlign.Center
                    )
                    // A thin accent-coloured line under the date text.
                    Box(Modifier.fillMaxWidth().height(1.5.dp).background(accent.copy(alpha = 0.6f)))
                }
                // Input is reduced to digits and cut to four characters, so "1a2" becomes "12" and
                // "12345" becomes "1234". The largest value, 9999, fits an Int, which keeps toInt
                // in submitTask within range.
                UnderlinedInput(
                    days,
                    { days = it.filter { c -> c.isDigit() }.take(4) },
                    "Days needed",
                    accent, onBackground, dimmed,
                    MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Light, textAlign = TextAlign.Center),
                    KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    KeyboardActions(onDone = { submitTask() })
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One selectable row per TimeHorizon entry, in declaration order; tapping a
                    // row makes it the single selected horizon.
                    TimeHorizon.entries.forEach { horizon ->
                        SelectableTextRow(horizon.title, selectedHorizon == horizon) { selectedHorizon = horizon }
                    }
                }
            }
        }
    }

    // Date picker dialog (0.95 width, max 500 height, scrollable)
    if (showDatePicker) {
        // The state exists only while this if-block is composed, so every opening starts again
        // from the current deadline. That deadline is converted to UTC midnight milliseconds,
        // which keeps the round-trip with the OK handler on the same day. Selectable years run
        // from the current year to ten years ahead.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = deadline?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
            initialDisplayedMonthMillis = null,
            yearRange = IntRange(Year.now().value, Year.now().value + 10)
        )
        val scrollState = rememberScrollState()
        // Turning off usePlatformDefaultWidth lets the dialog content span the whole window, so
        // the backdrop and the 95% width card below are measured against the full screen.
        Dialog(
            onDismissRequest = { showDatePicker = false },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = false)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A near-opaque backdrop filling the dialog window; a click on it closes the
                // picker without changing deadline.
                Surface(
                    modifier = Modifier.fillMaxSize().clickable { showDatePicker = false },
                    color = Color.Black.copy(alpha = 0.9f)
                ) {}
                // Declared after the backdrop, so it is drawn on top of it.
                Surface(
                    modifier = Modifier.fillMaxWidth(0.95f),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The height cap plus scrolling lets the picker fit on short screens
                        // instead of pushing the buttons out of view.
                        Box(
                            modifier = Modifier.fillMaxWidth()
                                .heightIn(max = 500.dp)
                                .verticalScroll(scrollState),
                            contentAlignment = Alignment.TopStart
                        ) {
                            DatePicker(datePickerState)
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Closes the dialog and leaves deadline as it was.
                            TextButton(onClick = { showDatePicker = false }) { Text("Cancel") }
                            Spacer(Modifier.width(8.dp))
                            // When no date is selected, deadline keeps its previous value, but the
                            // dialog still closes.
                            Button(onClick = {
                                datePickerState.selectedDateMillis?.let {
                                    // Decoding with UTC mirrors the encoding in
                                    // rememberDatePickerState, so the chosen calendar day is not
                                    // shifted by the device time zone.
                                    deadline = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                                }
                                showDatePicker = false
                            }) { Text("OK") }
                        }
                    }
                }
            }
        }
    }
}
