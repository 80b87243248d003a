/*
 * Renders a full-screen focus view that shows one task, or an empty-state message when there is
 * none, plus a start dialog that plays a growing-circle transition before handing control back.
 * ZenModeScreen owns the completion state. A tap on ZenTaskCard reports the task id through
 * onCompleteTask and raises a flag, and a LaunchedEffect turns that flag into a two-second
 * check-mark overlay before clearing both flags. The breathing pulse is produced once in
 * ZenModeScreen by an infinite transition and passed down as a target that ZenTaskCard smooths
 * again. ZenModeDurationDialog runs on its own: pressing Start Focus hides its card, animates for
 * 1500 ms, then calls onDurationSelected.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvovio.entropysdefiance.model.Task
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * Zen mode screen that displays one task at a time
 * with breathing animations and touch-to-complete functionality
 */
@Composable
fun ZenModeScreen(
    task: Task?,
    canComplete: Boolean,
    onCompleteTask: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Set by a card tap and cleared by the LaunchedEffect below. It is that effect's key, so only
    // a false-to-true change starts the timed overlay. A second tap while it is still true does
    // not restart the two-second window, though onCompleteTask still fires.
    var isTaskCompleted by remember { mutableStateOf(false) }
    // Controls whether CompletionAnimationOverlay is in composition. Only the effect writes it, so
    // the overlay stays up for the 2000 ms delay.
    var showCompletionAnimation by remember { mutableStateOf(false) }

    // Breathing animation for the task card - only when the task can be completed
    val breathingScale by rememberInfiniteTransition(label = "breathing").animateFloat(
        initialValue = 1f,
        targetValue = if (canComplete) 1.02f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breathing"
    )

    // Handle completion animation
    LaunchedEffect(isTaskCompleted) {
        // The effect also runs on first composition and whenever the flag goes back to false; this
        // check turns those runs into no-ops.
        if (isTaskCompleted) {
            showCompletionAnimation = true
            delay(2000) // Show completion animation for 2 seconds
            showCompletionAnimation = false
            // Setting the key back to false relaunches the effect, which then does nothing because
            // of the check above, and re-arms it for the next tap.
            isTaskCompleted = false
        }
    }

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Children are stacked in order: the dim layer is drawn first, the task column above it,
        // and the completion overlay last, on top of everything.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Fixed background - no scaling to keep it static
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = Color.Black.copy(alpha = 0.3f)
            ) {}

            // Task content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // A null task switches to the empty-state text, which has no tap target, so
                // completion can only be triggered while a task is shown.
                if (task != null) {
                    // Main task display
                    ZenTaskCard(
                        task = task,
                        targetScale = breathingScale,
                        onClick = {
                            isTaskCompleted = true
                            onCompleteTask(task.id)
                        },
                        canComplete = canComplete
                    )
                } else {
                    // Empty state
                    NoTasksMessage()
                }
            }

            // Completion animation overlay
            if (showCompletionAnimation) {
                // The overlay leaves composition after the two seconds, which discards its
                // remembered state, so each appearance composes it fresh and the pop-in replays.
                CompletionAnimationOverlay()
            }
        }
    }
}

/**
 * Draws one task as a tappable column of motivational line, title and hint. targetScale arrives
 * already oscillating between 1 and 1.02 when completion is allowed, and fixed at 1 otherwise.
 * animateFloatAsState chases it with a 1000 ms ease, which rounds off the linear 3000 ms pulse.
 * Taps call onClick only when canComplete is true.
 */
@Composable
private fun ZenTaskCard(
    task: Task,
    targetScale: Float,
    onClick: () -> Unit,
    canComplete: Boolean
) {
    // Smooth breathing animation that prevents jerkiness
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(1000, easing = FastOutSlowInEasing),
        label = "cardScale"
    )

    // Remember a random motivational message for this task
    val motivationalMessage = remember(task.id) {
        // Keyed on task.id, so the message stays fixed across recompositions of the same task and
        // is picked again only when a different task id arrives.
        motivationalMessages.random()
    }

    Column(
        modifier = Modifier
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, not measured size, so the
                // pulse does not shift surrounding layout. At 1.02, a card 300 px wide is drawn
                // 306 px wide around its centre.
                scaleX = scale
                scaleY = scale
            }
            .clickable { if (canComplete) onClick() }
            .padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Motivational message above task
        Text(
            text = motivationalMessage,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )

        // Task title with deadline if applicable
        Text(
            text = if (task.isDeadlineTask && task.deadline != null) {
                "${task.deadline.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} | ${task.title}"
            } else {
                // Reached for plain tasks and for deadline tasks whose date is null. The branch
                // above formats the date with the pattern dd.MM.yyyy, so a deadline shows as
                // two-digit day and month and four-digit year joined by dots, then a bar and the
                // title.
                task.title
            },
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            fontSize = 32.sp
        )

        // Only show "Tap to complete" if task can be completed
        if (canComplete) {
            // The hint appears under the same condition that enables the tap, so it never
            // advertises a gesture that would be ignored.
            Text(
                text = "Tap to complete",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Empty-state text shown when ZenModeScreen receives a null task. Both lines use reduced alpha
 * (0.7 and 0.5) so they read as secondary.
 */
@Composable
private fun NoTasksMessage() {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "No tasks available",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            textAlign = TextAlign.Center
        )

        Text(
            text = "Add some tasks to begin Zen mode",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Full-screen dark scrim with a centred check mark that pops in. ZenModeScreen adds it for two
 * seconds after a completion tap and removes it afterwards.
 */
@Composable
private fun CompletionAnimationOverlay() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center
    ) {
        // Completion animation: scale and alpha start at 0 and move to 1 once the overlay shows
        var shown by remember { mutableStateOf(false) }
        // shown starts false on the first frame and flips to true once the effect runs, so both
        // animateFloatAsState calls below start at 0 and animate to 1. Starting the targets at 1
        // would give no animation.
        LaunchedEffect(Unit) { shown = true }
        // The medium-bouncy, low-stiffness spring lets the circle overshoot past full size before
        // settling, while the alpha below fades in with a separate 1000 ms tween.
        val completionScale by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessLow
            ),
            label = "completionScale"
        )

        val completionAlpha by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(1000),
            label = "completionAlpha"
        )

        Box(
            modifier = Modifier
                .graphicsLayer {
                    // The graphics layer comes before clip and background, so the circular primary
                    // background and the icon shrink, grow and fade together.
                    scaleX = completionScale
                    scaleY = completionScale
                    alpha = completionAlpha
                }
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .padding(32.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Task Completed",
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
    }
}

/**
 * Start dialog over a dimmed backdrop. Tapping the backdrop or Cancel calls onDismiss. Start Focus
 * sets isAnimating, which removes the card, grows and fades a primary-coloured circle, and darkens
 * the backdrop; after 1500 ms it calls onDurationSelected with 0. The optional task is only
 * displayed and does not affect the callback.
 */
@Composable
fun ZenModeDurationDialog(
    onDurationSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
    task: Task? = null
) {
    // Only the Start Focus button sets this to true. The three animations below and the delayed
    // callback all key off it.
    var isAnimating by remember { mutableStateOf(false) }

    // The circle is laid out at 60 dp, so a scale of 20 draws it 1200 dp across, while dropAlpha
    // fades it from 1 to 0 over the same 1500 ms.
    val dropScale by animateFloatAsState(
        targetValue = if (isAnimating) 20f else 1f,
        animationSpec = tween(1500, easing = FastOutSlowInEasing),
        label = "dropScale"
    )

    val dropAlpha by animateFloatAsState(
        targetValue = if (isAnimating) 0f else 1f,
        animationSpec = tween(1500, easing = FastOutSlowInEasing),
        label = "dropAlpha"
    )

    // The backdrop goes from 0.8 alpha to fully opaque black in step with the circle.
    val backgroundAlpha by animateFloatAsState(
        targetValue = if (isAnimating) 1f else 0.8f,
        animationSpec = tween(1500, easing = FastOutSlowInEasing),
        label = "backgroundAlpha"
    )

    LaunchedEffect(isAnimating) {
        if (isAnimating) {
            // The 1500 ms delay matches the tween durations above, so onDurationSelected fires as
            // the expansion finishes. The argument passed is always 0.
            delay(1500)
            onDurationSelected(0)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backgroundAlpha))
            .clickable {
                // Backdrop taps are ignored once the transition has started, so a stray tap cannot
                // dismiss the dialog mid-animation.
                if (!isAnimating) onDismiss()
            },
        contentAlignment = Alignment.Center
    ) {
        if (!isAnimating) {
            // The empty clickable on the card consumes taps inside it, so they never reach the
            // backdrop's clickable and close the dialog.
            Card(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .clickable { },
                shape = MaterialTheme.shapes.extraLarge,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            ) {
                Column(
                    modifier = Modifier.padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // Show focus task if provided
                    if (task != null) {
                        // With a task, its title becomes the heading and the focus phrase a
                        // secondary line; without one, the phrase itself is the heading. The date
                        // prefix uses the same format as ZenTaskCard.
                        Text(
                            text = if (task.isDeadlineTask && task.deadline != null) {
                                "${task.deadline.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))} | ${task.title}"
                            } else {
                                task.title
                            },
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            text = "Focus until complete",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Text(
                            text = "Focus until complete",
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center
                        )
                    }

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Does not call onDurationSelected directly. It only starts the
                        // transition, and the LaunchedEffect above calls the callback after the
                        // delay.
                        Button(
                            onClick = {
                                isAnimating = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            )
                        ) {
                            Text("Start Focus")
                        }

                        // Cancel calls onDismiss at once, with no animation.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Cancel")
                        }
                    }
                }
            }
        }

        // Animation
        if (isAnimating) {
            // Drawn only after the card is removed, so the circle expands from the centre of the
            // backdrop, where contentAlignment places it.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .graphicsLayer {
                        scaleX = dropScale
                        scaleY = dropScale
                        alpha = dropAlpha
                    }
                    .background(
                        color = MaterialTheme.colorScheme.primary,
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * Pool for ZenTaskCard's remembered random pick. random() throws on an empty list, so the list
 * must keep at least one entry.
 */
private val motivationalMessages = listOf(
    "You've got this! 💪",
    "One step at a time ✨",
    "Focus and conquer 🎯",
    "You're doing great! 🌟",
    "Stay focused, stay strong 💫",
    "Every moment counts ⏰",
    "You're unstoppable! 🚀",
    "Breathe and focus 🧘",
    "You're making progress! 📈",
    "Keep pushing forward! 🔥"
)
