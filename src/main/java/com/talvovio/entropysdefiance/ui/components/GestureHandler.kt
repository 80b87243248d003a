package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Gesture handler for tap, double-tap, long press, and drag interactions.
 * Prevents conflicts between different gesture types and provides additional swipe detection.
 */
class GestureHandler {
    /**
     * Thresholds are in dp and converted to pixels per density; durations are in milliseconds.
     */
    companion object {
        private const val VERTICAL_DRAG_THRESHOLD = 100f // Higher threshold for vertical swipe
        private const val LONG_PRESS_DURATION = 500L
        private const val DOUBLE_TAP_TIMEOUT = 300L
    }

    @Composable
    fun createGestureModifier(
        onTap: () -> Unit = {},
        onDoubleTap: () -> Unit = {},
        onLongPress: () -> Unit = {},
        onVerticalSwipeDown: () -> Unit = {},
        isEnabled: Boolean = true,
    ): Modifier {
        val density = LocalDensity.current
        // Scales by screen density, so at density 2.0 the 100 dp vertical threshold becomes 200
        // px.
        val verticalDragThresholdPx = with(density) { VERTICAL_DRAG_THRESHOLD.dp.toPx() }

        // Zero means no first tap is waiting for a partner.
        var lastTapTime by remember { mutableLongStateOf(0L) }
        // onDragEnd is not a suspend callback, so the delayed reset needs this composition-bound
        // scope.
        val scope = rememberCoroutineScope()
        var isDragging by remember { mutableStateOf(false) }

        // Track accumulated vertical drag
        var totalVerticalDrag by remember { mutableFloatStateOf(0f) }

        // Memoize drag gesture handler
        val dragGestureHandler: suspend PointerInputScope.() -> Unit =
            remember(scope, verticalDragThresholdPx, onVerticalSwipeDown) {
                {
                    detectDragGestures(
                        onDragStart = {
                            isDragging = true
                            totalVerticalDrag = 0f
                        },
                        onDragEnd = {
                            scope.launch {
                                // Keeps isDragging true for 100 ms after the drag ends, so the tap
                                // detector's release check still sees the drag and reports no tap.
                                delay(100) // Small delay to prevent immediate tap detection
                                isDragging = false
                                totalVerticalDrag = 0f
                            }
                        },
                        onDragCancel = {
                            isDragging = false
                            totalVerticalDrag = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()

                            // Vertical mode only allows swipe down (positive Y)
                            if (dragAmount.y > 0 && abs(dragAmount.y) > abs(dragAmount.x)) {
                                // Vertical drag detected
                                totalVerticalDrag += dragAmount.y

                                // Trigger action when threshold is reached
                                if (totalVerticalDrag > verticalDragThresholdPx &&
                                    onVerticalSwipeDown != {}
                                ) {
                                    // Resetting the total lets one long drag fire repeatedly; at
                                    // 200 px per trigger, a steady 450 px downward drag fires
                                    // twice.
                                    onVerticalSwipeDown()
                                    // Reset after triggering to allow repeated actions
                                    totalVerticalDrag = 0f
                                }
                            }
                        },
                    )
                }
            }

        // Memoize tap gesture; keyed only on the callbacks
        val tapGestureHandler: suspend PointerInputScope.() -> Unit =
            remember(onLongPress, onDoubleTap, onTap) {
                {
                    // Supplies the scope for the long-press and pending-tap launches; those jobs
                    // are cancelled when this pointerInput block restarts.
                    coroutineScope {
                        detectTapGestures(
                            onPress = { pressPosition ->
                                if (!isDragging) {
                                    val pressStartTime = System.currentTimeMillis()

                                    // Long press detection
                                    val longPressJob = launch {
                                        delay(LONG_PRESS_DURATION)
                                        // Rechecked because a drag may begin during the wait.
                                        if (!isDragging) {
                                            onLongPress()
                                        }
                                    }

                                    // Suspends until the pointer is released or the gesture is
                                    // cancelled.
                                    tryAwaitRelease()
                                    // A release before LONG_PRESS_DURATION cancels the pending
                                    // long press.
                                    longPressJob.cancel()

                                    // Check if it was a tap (not long press or drag)
                                    if (!isDragging && System.currentTimeMillis() - pressStartTime < LONG_PRESS_DURATION) {
                                        val currentTime = System.currentTimeMillis()

                                        // Double tap detection
                                        if (currentTime - lastTapTime < DOUBLE_TAP_TIMEOUT) {
                                            onDoubleTap()
                                            // Clearing the time makes a third quick tap start a
                                            // new pair rather than a second double tap.
                                            lastTapTime = 0
                                        } else {
                                            lastTapTime = currentTime

                                            // Single tap with delay to allow for double tap
                                            launch {
                                                // Holds the single tap for the double-tap window so
                                                // a second tap can arrive first.
                                                delay(DOUBLE_TAP_TIMEOUT)
                                                // The tap fires only if no double tap has cleared
                                                // lastTapTime, it is at least DOUBLE_TAP_TIMEOUT old
                                                // and no drag is active when the delay ends.
                                                if (lastTapTime != 0L &&
                                                    System.currentTimeMillis() - lastTapTime >= DOUBLE_TAP_TIMEOUT &&
                                                    !isDragging
                                                ) {
                                                    onTap()
                                                }
                                            }
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }

        // Both detectors restart when isEnabled or a memoized handler changes; disabled, there are
        // none.
        return if (!isEnabled) Modifier else Modifier
            .pointerInput(isEnabled, dragGestureHandler)
            .pointerInput(isEnabled, tapGestureHandler)
    }

    /**
     * Modifier that only handles vertical swipes, leaving other gestures to child elements.
     */
    @Composable
    fun createSwipeOnlyModifier(
        onVerticalSwipeDown: () -> Unit,
        isEnabled: Boolean = true,
    ): Modifier {
        val density = LocalDensity.current
        val verticalDragThresholdPx = with(density) { VERTICAL_DRAG_THRESHOLD.dp.toPx() }

        // State tracking
        var totalVerticalDrag by remember { mutableFloatStateOf(0f) }
        // Limits the swipe callback to one call per drag gesture.
        var hasTriggeredSwipe by remember { mutableStateOf(false) }

        // Memoize drag gesture handler
        val dragGestureHandler: suspend PointerInputScope.() -> Unit =
            remember(verticalDragThresholdPx, onVerticalSwipeDown) {
                {
                    detectDragGestures(
                        onDragStart = { _ ->
                            totalVerticalDrag = 0f
                            hasTriggeredSwipe = false
                        },
                        onDragEnd = {
                            totalVerticalDrag = 0f
                            hasTriggeredSwipe = false
                        },
                        onDragCancel = {
                            totalVerticalDrag = 0f
                            hasTriggeredSwipe = false
                        },
                        onDrag = { change, dragAmount ->
                            // Only handle vertical drags
                            if (dragAmount.y > 0 && abs(dragAmount.y) > abs(dragAmount.x)) {
                                // Only downward-dominant deltas are consumed; other movement
                                // reaches children unconsumed.
                                change.consume()
                                totalVerticalDrag += dragAmount.y

                                // Trigger on threshold
                                if (totalVerticalDrag > verticalDragThresholdPx &&
                                    !hasTriggeredSwipe
                                ) {
                                    onVerticalSwipeDown()
                                    // Stays set until the drag ends or is cancelled, so further
                                    // movement in the same gesture never fires again.
                                    hasTriggeredSwipe = true
                                }
                            }
                            // Important: Don't consume or do anything with non-vertical drags
                            // Let them pass through to child elements
                        },
                    )
                }
            }

        return if (!isEnabled) Modifier else Modifier
            .pointerInput(isEnabled, dragGestureHandler)
    }
}
