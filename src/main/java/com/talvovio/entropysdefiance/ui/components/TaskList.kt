/*
 * Renders the tasks of one time horizon as a scrolling list of cards that react to tap, long press
 * and horizontal drag. TaskList filters the incoming tasks and hands each one to TaskItem,
 * wrapping the callbacks so they carry the task's id or the task itself. TaskItem keeps its drag
 * offset and short-lived flags in remembered state. That state drives the animated alpha,
 * rotation, scale and elevation, and decides which gestures are accepted. Releasing a drag past
 * 100 pixels asks to move the task one horizon up or down, a tap completes it after 500 ms, and a
 * long press calls its callback after 300 ms.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The caller owns the task list and carries out completion and moves through the callbacks, which
 * receive the task id, or the whole task for a long press.
 */
@Composable
fun TaskList(
    timeHorizon: TimeHorizon,
    tasks: List<Task>,
    onCompleteTask: (String) -> Unit,
    onMoveTask: (String, TimeHorizon) -> Unit,
    onLongPressTask: (Task) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Filtering runs again only when the list or the horizon changes. If no task matches, the list
    // is simply empty.
    val filteredTasks = remember(tasks, timeHorizon) {
        tasks.filter { it.timeHorizon == timeHorizon }
    }

    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by task.id keeps each card's remembered state with its task when the list
        // changes. Ids must be unique, because LazyColumn throws on duplicate keys.
        itemsIndexed(
            items = filteredTasks,
            key = { _, task -> task.id }
        ) { _, task ->
            TaskItem(
                task = task,
                onComplete = { onCompleteTask(task.id) },
                onMoveTask = { newTimeHorizon ->
                    onMoveTask(task.id, newTimeHorizon)
                },
                onLongPress = { onLongPressTask(task) },
                onSwipe = { },
                timeHorizon = timeHorizon
            )
        }
    }
}

/**
 * Card for a single task. Its gesture state is local and resets whenever the card leaves
 * composition.
 */
@Composable
private fun TaskItem(
    task: Task,
    onComplete: () -> Unit,
    onMoveTask: (TimeHorizon) -> Unit,
    onLongPress: () -> Unit,
    onSwipe: () -> Unit,
    timeHorizon: TimeHorizon,
    modifier: Modifier = Modifier
) {
    // Drag distance in pixels, clamped to -200..200 by the drag handler and reset to 0 whenever a
    // drag ends.
    var offsetX by remember { mutableStateOf(0f) }
    // Set by a tap and never cleared here, so after one tap the card ignores further taps and long
    // presses.
    var isCompleted by remember { mutableStateOf(false) }
    var isLongPressed by remember { mutableStateOf(false) }
    // Set during the long-press sequence. While it is set, dragging doesn't move the card,
    // releasing doesn't move the task, and taps are ignored.
    var isZenModeStarting by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // 0.5 once the drag passes 100 px, the same threshold that triggers a move, so the fade shows
    // that releasing will move the task.
    val alpha by animateFloatAsState(
        targetValue = when {
            isZenModeStarting -> 0.3f
            abs(offsetX) > 100f -> 0.5f
            else -> 1f
        },
        label = "alpha"
    )

    // The card tilts in proportion to the drag: at the 200 px limit it turns 6 degrees.
    val rotation by animateFloatAsState(
        targetValue = offsetX * 0.03f,
        label = "rotation"
    )

    // The long-press handler sets both flags together, so during that sequence the first branch
    // applies and the card grows to 1.1.
    val scale by animateFloatAsState(
        targetValue = when {
            isZenModeStarting -> 1.1f
            isLongPressed -> 0.95f
            else -> 1f
        },
        label = "scale"
    )

    // Raw value used as dp for shadowElevation below.
    val elevation by animateFloatAsState(
        targetValue = when {
            isLongPressed || isZenModeStarting -> 8f
            else -> 0f
        },
        label = "elevation"
    )

    val draggableState = rememberDraggableState { delta ->
        if (!isZenModeStarting) {
            // Clamping stops the card at the limit. For example, an offset of 190 plus a delta of
            // 30 gives 200.
            offsetX = (offsetX + delta).coerceIn(-200f, 200f)
        }
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Moving the card in the graphics layer shifts only its drawing, not its slot in
                // the list.
                translationX = offsetX
                rotationZ = rotation
                scaleX = scale
                scaleY = scale
            }
            .alpha(alpha)
            .draggable(
                state = draggableState,
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    if (!isZenModeStarting && abs(offsetX) > 100f) {
                        // A rightward drag picks the next TimeHorizon entry in declaration order
                        // and a leftward drag picks the previous one, both clamped to the ends.
                        // For example, on the last horizon a rightward drag yields the same
                        // horizon.
                        val targetTimeHorizon = if (offsetX > 0) {
                            TimeHorizon.entries[min(
                                timeHorizon.ordinal + 1,
                                TimeHorizon.entries.lastIndex
                            )]
                        } else {
                            TimeHorizon.entries[max(timeHorizon.ordinal - 1, 0)]
                        }
                        // When the clamp leaves the horizon unchanged, no callback fires and the
                        // card just snaps back.
                        if (targetTimeHorizon != timeHorizon) {
                            onMoveTask(targetTimeHorizon)
                            onSwipe()
                        }
                    }
                    offsetX = 0f
                }
            ),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.background,
        shadowElevation = elevation.dp,
        border = BorderStroke(
            if (isLongPressed || isZenModeStarting) 2.dp else 1.dp,
            if (isLongPressed || isZenModeStarting) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outline
        )
    ) {
        // Taps are detected on the padded row. pointerInput(Unit) keeps one detector across
        // recompositions, and it reads the flags through state, so it always sees their current
        // values. The side arrows fade in once the drag passes 20 px and reach full opacity at 200
        // (100 px gives 0.5).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp, horizontal = 16.dp)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onLongPress = {
                            if (!isCompleted && !isZenModeStarting) {
                                // The flags are set first so the press and highlight animations
                                // start at once.
                                isLongPressed = true
                                isZenModeStarting = true

                                // Launched in the composition's scope, so if the card leaves
                                // composition the sequence is cancelled and the callback never
                                // fires.
                                coroutineScope.launch {
                                    // Gives the scale, fade and border time to show before
                                    // onLongPress.
                                    delay(300)
                                    onLongPress()
                                    // After another 100 ms both flags clear, so the sequence takes
                                    // about 400 ms before gestures are accepted again.
                                    delay(100)
                                    isLongPressed = false
                                    isZenModeStarting = false
                                }
                            }
                        },
                        onTap = {
                            if (!isCompleted && !isZenModeStarting) {
                                // The strike-through and highlighted check appear at once.
                                // onComplete waits 500 ms and is dropped if the card leaves
                                // composition before then.
                                isCompleted = true
                                coroutineScope.launch {
                                    delay(500)
                                    onComplete()
                                }
                            }
                        }
                    )
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Move to smaller horizon arrow
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Move to smaller horizon",
                modifier = Modifier.alpha(if (offsetX < -20f) (abs(offsetX) / 200) else 0f),
                tint = MaterialTheme.colorScheme.primary
            )

            // Deadline tasks with a date get a prefix: two-digit day and month and four-digit
            // year, separated by dots, then " | " and the title. Otherwise only the title is
            // shown.
            Text(
                text = if (task.isDeadlineTask && task.deadline != null)
                    "${task.deadline.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} | ${task.title}"
                else
                    task.title,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                textDecoration = if (isCompleted) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.bodyLarge
            )

            // Move to larger horizon arrow
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = "Move to larger horizon",
                modifier = Modifier.alpha(if (offsetX > 20f) (offsetX / 200) else 0f),
                tint = MaterialTheme.colorScheme.primary
            )

            // Tinted with the primary color once the card has been tapped, and a dimmed
            // onBackground tone before.
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = "Complete Task",
                tint = if (isCompleted) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
            )
        }
    }
}
