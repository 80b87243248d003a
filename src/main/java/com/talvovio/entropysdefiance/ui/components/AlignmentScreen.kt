/*
 * Shows the tasks of one time horizon and lets the user add, edit, delete and move them. Every
 * change is passed out through the callbacks, and the screen keeps only the state of its open
 * dialogs. The add/edit form and the date picker share the same remembered fields: the picker
 * writes `deadline`, and the form reads it to decide whether it can confirm. The date picker can
 * only be opened from the form's deadline line, so the form must be open in deadline mode first.
 * Each list row brings up its own move dialog, and StrongDimDialog hosts every dialog.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Full-screen dialog over a near-opaque black scrim; tapping the scrim
 * dismisses it. The content is laid out at 90% of the screen width.
 */
@Composable
private fun StrongDimDialog(
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    // usePlatformDefaultWidth is turned off so the dialog window can span the whole screen; both
    // back press and an outside tap go to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // imePadding adds the soft keyboard's insets as padding, so the centered content moves up
        // instead of being covered while a text field has focus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding(),
            contentAlignment = Alignment.Center
        ) {
            // The scrim is declared before the content Box, so it is drawn underneath it; its
            // clickable turns a tap on the dimmed area into onDismiss.
            Surface(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = onDismiss),
                color = Color.Black.copy(alpha = 0.9f),
                content = {}
            )
            // The content sits centered at 90% of the screen width; content such as the form fills
            // that width with fillMaxWidth.
            Box(modifier = Modifier.fillMaxWidth(0.9f)) {
                content()
            }
        }
    }
}

/**
 * Callers that pass no onEditTask get the default from the parameter list, and onAddDeadlineTask
 * falls back to a no-op, so deadline adds are dropped unless it is supplied.
 */
@Composable
fun AlignmentScreen(
    currentHorizon: TimeHorizon,
    tasks: List<Task>,
    onNext: () -> Unit,
    onClose: () -> Unit,
    onAddTask: (String, TimeHorizon) -> Unit,
    onAddDeadlineTask: (String, LocalDate, Int) -> Unit = { _, _, _ -> },
    onDeleteTask: (String) -> Unit,
    onMoveTask: (String, TimeHorizon) -> Unit,
    // By default an edit replaces the task: delete it, then add it again with the new title.
    onEditTask: (String, String, TimeHorizon) -> Unit = { id, title, horizon ->
        onDeleteTask(id)
        onAddTask(title, horizon)
    },
    modifier: Modifier = Modifier
) {
    // State shared by the add/edit dialog and the date picker.
    var showForm by remember { mutableStateOf(false) }
    // Picks the confirm path: edit when true, otherwise add by deadline or by horizon. It also
    // hides the mode toggle and the days field.
    var isEditing by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("") }
    // The id is not cleared when the form opens for a new task; the lookup it feeds is only read
    // in the edit branch, so a leftover id has no effect while adding.
    var editingId by remember { mutableStateOf("") }
    // Only meaningful while adding; in edit mode it is loaded from the task but only the task's
    // own flag decides what is shown.
    var isDeadline by remember { mutableStateOf(false) }
    var deadline by remember { mutableStateOf<LocalDate?>(null) }
    // Kept as text so the field can be empty; it is parsed only in canConfirm and confirm, and
    // holds at most four digits.
    var daysText by remember { mutableStateOf("") }
    // Independent of showForm, so the picker can open over the still-open form and return to it.
    var showDatePicker by remember { mutableStateOf(false) }

    val screenTitle = currentHorizon.title

    // An exhaustive when over the enum with no else branch, so any new TimeHorizon entry fails to
    // compile until it gets a prompt here.
    val levelPrompt = when (currentHorizon) {
        TimeHorizon.ThisLife -> "Consider your life goals. What do you want to accomplish?"
        TimeHorizon.ThisYear -> "What are your goals for this year that align with your life vision?"
        TimeHorizon.ThisMonth -> "What monthly objectives will move you toward your yearly goals?"
        TimeHorizon.ThisWeek -> "What can you accomplish this week to progress on your monthly objectives?"
        TimeHorizon.Today -> "What specific tasks can you do today to advance your weekly goals?"
    }

    val accent = MaterialTheme.colorScheme.primary
    val fg = MaterialTheme.colorScheme.onBackground
    // Half-transparent foreground used for the header label, the prompt and the empty-state text.
    val subtle = fg.copy(alpha = 0.50f)

    Scaffold(
        topBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 40.dp, bottom = 12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The close button is aligned to the start, while the title column is aligned to
                // the center of the same Box, so the title stays centered whatever the button's
                // width.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(start = 4.dp)
                ) {
                    Icon(Icons.Default.Close, "Close Alignment", tint = fg)
                }

                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        "ALIGNMENT",
                        color = subtle,
                        style = MaterialTheme.typography.labelMedium.copy(
                            letterSpacing = 2.sp
                        )
                    )
                    Text(
                        text = screenTitle,
                        color = accent,
                        fontWeight = FontWeight.Light,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
            }
        },
        floatingActionButton = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Remembered once, so both recompositions and the FAB get the same lambda; it
                // clears the fields left over from an earlier edit or add so a new task always
                // starts blank in horizon mode.
                val openForm = remember {
                    {
                        title = ""
                        isEditing = false
                        isDeadline = false
                        deadline = null
                        daysText = ""
                        showForm = true
                    }
                }

                // The smaller secondary FAB opens the blank add form; the primary one below it
                // hands control to onNext.
                SmallFloatingActionButton(
                    onClick = openForm,
                    containerColor = MaterialTheme.colorScheme.secondary
                ) { Icon(Icons.Default.Add, "Add Task") }

                FloatingActionButton(
                    onClick = onNext,
                    containerColor = MaterialTheme.colorScheme.primary
                ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next") }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = levelPrompt,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                color = subtle,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )

            // Re-filters only when the tasks list or the horizon changes by equality; for example,
            // a list with tasks in three horizons shows only those whose timeHorizon equals
            // currentHorizon.
            val currentLevelTasks = remember(tasks, currentHorizon) {
                tasks.filter { it.timeHorizon == currentHorizon }
            }

            // The placeholder takes the same weighted space as the list would, so the prompt above
            // stays in place whether or not tasks exist.
            if (currentLevelTasks.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Nothing here yet.\nAdd what belongs to ${currentHorizon.title.lowercase()}.",
                        color = subtle,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Keying by task id keeps each row's remembered move-dialog state with its
                    // task when rows are removed or moved away; ids must be unique, because
                    // LazyColumn rejects duplicate keys. Tapping a row loads its id, title,
                    // deadline flag and date into the shared form in edit mode; daysText is not
                    // loaded because editing never reads it.
                    items(
                        currentLevelTasks,
                        key = { it.id }
                    ) { task ->
                        AlignmentTaskItem(
                            task = task,
                            onDelete = { onDeleteTask(task.id) },
                            onMove = { target -> onMoveTask(task.id, target) },
                            onClick = {
                                editingId = task.id
                                title = task.title
                                isEditing = true
                                isDeadline = task.isDeadlineTask
                                deadline = task.deadline
                                showForm = true
                            },
                            horizon = currentHorizon
                        )
                    }
                }
            }
        }
    }

    if (showForm) {
        // Used only in edit mode, to show a deadline task's date below the title field.
        val task = tasks.firstOrNull { it.id == editingId }
        // Editing needs only a non-blank title, and adding in horizon mode does too. Adding in
        // deadline mode also needs a picked date and a positive day count: "" parses to null,
        // which becomes 0 and is rejected, "0" is rejected, and "14" passes.
        val canConfirm = title.isNotBlank() && (
            isEditing || !isDeadline || (deadline != null && (daysText.toIntOrNull() ?: 0) > 0)
        )

        // Declared inside the composition so it sees the current canConfirm. The guard also covers
        // the keyboard Done action, which, unlike the button, is not disabled. The non-null
        // assertion and toInt cannot fail here, because canConfirm required a date and a positive
        // number of at most four digits.
        fun confirm() {
            if (!canConfirm) return
            if (isEditing) {
                // An edit always keeps the task in the horizon currently shown; only the title can
                // change through the form.
                onEditTask(editingId, title, currentHorizon)
            } else if (isDeadline) {
                onAddDeadlineTask(title, deadline!!, daysText.toInt())
            } else {
                onAddTask(title, currentHorizon)
            }
            // Clears the fields and closes the form after a submit; isEditing is left as is and
            // reset by the next openForm or row tap.
            title = ""
            isDeadline = false
            deadline = null
            daysText = ""
            showForm = false
        }

        // Dismissing only hides the form and keeps the typed fields; the next add or row tap
        // overwrites them.
        StrongDimDialog(onDismiss = { showForm = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface
            ) {
                val onSurface = MaterialTheme.colorScheme.onSurface
                val hint = onSurface.copy(alpha = 0.4f)
                Column(
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    Text(
                        text = if (isEditing) "Edit task" else "New task",
                        color = accent,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Pressing Done on the keyboard submits through confirm, with the same rules
                    // as the button.
                    UnderlinedInput(
                        title,
                        { title = it },
                        "Task",
                        accent,
                        onSurface,
                        hint,
                        MaterialTheme.typography.titleLarge.copy(
                            fontWeight = FontWeight.Light,
                            textAlign = TextAlign.Center
                        ),
                        KeyboardOptions(imeAction = ImeAction.Done),
                        KeyboardActions(onDone = { confirm() })
                    )
                    // The kind of task can only be chosen when adding; in edit mode the toggle is
                    // hidden and isDeadline has no effect on confirm.
                    if (!isEditing) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(32.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ModeLabel("Time Horizon", !isDeadline, accent, hint) { isDeadline = false }
                            ModeLabel("Deadline", isDeadline, accent, hint) { isDeadline = true }
                        }
                        if (isDeadline) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Shows the picked date as abbreviated weekday, day, abbreviated
                                // month and four-digit year, with names from the default locale;
                                // tapping it opens the date picker.
                                Text(
                                    text = deadline?.format(
                                        DateTimeFormatter.ofPattern("EEE, d MMM yyyy")
                                    ) ?: "Select deadline",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { showDatePicker = true }
                                        .padding(vertical = 4.dp),
                                    color = if (deadline != null) onSurface else hint,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // A drawn underline so the date line matches the look of the text
                                // inputs around it.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(1.5.dp)
                                        .background(accent.copy(alpha = 0.6f))
                                )
                            }
                            // Non-digits are stripped before the four-character cap is applied, so
                            // typing "12a345" keeps "1234" and the value always fits toInt.
                            UnderlinedInput(
                                daysText,
                                { value ->
                                    daysText = value.filter { c -> c.isDigit() }.take(4)
                                },
                                "Days needed",
                                accent,
                                onSurface,
                                hint,
                                MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Light,
                                    textAlign = TextAlign.Center
                                ),
                                KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                KeyboardActions(onDone = { confirm() })
                            )
                        }
                    } else if (task?.isDeadlineTask == true) {
                        // An edited deadline task shows its date read-only in ISO form,
                        // year-month-day; the date cannot be changed from this form.
                        Text(
                            text = "Deadline: " +
                                (task.deadline?.format(DateTimeFormatter.ISO_LOCAL_DATE) ?: "N/A"),
                            color = hint,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { showForm = false }) {
                            Text("Cancel", color = hint)
                        }
                        Spacer(Modifier.width(8.dp))
                        // The button is disabled and drawn in the hint color while canConfirm is
                        // false, so both cues follow the same rule.
                        TextButton(
                            onClick = { confirm() },
                            enabled = canConfirm
                        ) {
                            Text(
                                text = if (isEditing) "Update" else "Add",
                                color = if (canConfirm) accent else hint,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }

    // The picker state is created fresh each time the dialog opens, because leaving the
    // composition drops what was remembered; the initial selection therefore always reflects the
    // current deadline. Only years from the current one to ten years ahead can be shown.
    if (showDatePicker) {
        // The date picker works in UTC milliseconds.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = deadline
                ?.atStartOfDay(ZoneOffset.UTC)
                ?.toInstant()
                ?.toEpochMilli(),
            initialDisplayedMonthMillis = null,
            yearRange = IntRange(Year.now().value, Year.now().value + 10)
        )
        StrongDimDialog(onDismiss = { showDatePicker = false }) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surface
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Height is capped at 500dp and made scrollable so the picker and its buttons
                    // still fit on short screens.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 500.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        DatePicker(state = pickerState)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Cancel closes the picker and leaves any earlier deadline as it was.
                        TextButton(onClick = { showDatePicker = false }) { Text("Cancel") }
                        Spacer(Modifier.width(8.dp))
                        // Converts back with the same UTC offset used for the initial selection,
                        // so the chosen calendar day comes back unchanged; with nothing selected
                        // the deadline stays as it was, but the dialog still closes.
                        Button(onClick = {
                            pickerState.selectedDateMillis?.let { millis ->
                                deadline = Instant.ofEpochMilli(millis)
                                    .atZone(ZoneOffset.UTC)
                                    .toLocalDate()
                            }
                            showDatePicker = false
                        }) { Text("OK") }
                    }
                }
            }
        }
    }
}

/**
 * One row of the alignment list: a tappable label, a move button for tasks without a deadline, and
 * a delete button; the move button opens a dialog that offers the other horizons.
 */
@Composable
internal fun AlignmentTaskItem(
    task: Task,
    onDelete: () -> Unit,
    onMove: (TimeHorizon) -> Unit,
    onClick: () -> Unit,
    horizon: TimeHorizon,
    modifier: Modifier = Modifier
) {
    // Per row, and tied to the task through the LazyColumn key, so one row's open move dialog does
    // not open another's.
    var showMove by remember { mutableStateOf(false) }
    val fg = MaterialTheme.colorScheme.onBackground

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A deadline task that has a date gets a prefix of two-digit day and month, each
            // followed by a dot, then a separator and the title; without a date only the title is
            // shown.
            val label = if (task.isDeadlineTask && task.deadline != null) {
                task.deadline.format(DateTimeFormatter.ofPattern("dd.MM.")) +
                    "  ·  " + task.title
            } else {
                task.title
            }
            // weight(1f) gives the label all the width the buttons leave, and only the label area
            // starts an edit; long titles stop at two lines with an ellipsis.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onClick)
                    .padding(vertical = 8.dp),
                color = fg,
                fontWeight = FontWeight.Light,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
            // Deadline tasks have no move action.
            if (!task.isDeadlineTask) {
                IconButton(onClick = { showMove = true }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        "Move Task",
                        tint = fg.copy(alpha = 0.45f)
                    )
                }
            }
            // Delete fires at once, with no confirmation step.
            IconButton(onClick = onDelete) {
                Icon(
                    Icons.Default.Close,
                    "Delete Task",
                    tint = fg.copy(alpha = 0.45f)
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = fg.copy(alpha = 0.12f))
    }

    if (showMove) {
        StrongDimDialog(onDismiss = { showMove = false }) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "Move to",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = fg.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelMedium.copy(
                        letterSpacing = 2.sp
                    )
                )
                // Lists every horizon except the current one in declaration order; the exhaustive
                // prompt shows five horizons, so four choices appear. A tap calls onMove first and
                // then closes the dialog.
                TimeHorizon.entries.filter { it != horizon }.forEach { h ->
                    Text(
                        text = h.title,
                        modifier = Modifier
                            .clickable { onMove(h); showMove = false }
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                        color = fg,
                        fontWeight = FontWeight.Light,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 26.sp)
                    )
                }
            }
        }
    }
}
