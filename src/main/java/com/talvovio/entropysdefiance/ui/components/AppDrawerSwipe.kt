package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope

/** Creates and remembers a [DrawerSwipeState] bound to [scope]. */
@Composable
fun rememberDrawerSwipeState(scope: CoroutineScope): DrawerSwipeState = remember(scope) { DrawerSwipeState(scope) }

/** A vertical swipe gesture that drives [state] while the drawer is not visible. Once the
 * gesture ends, the drawer is settled using the tracked vertical velocity. */
suspend fun PointerInputScope.detectDrawerSwipe(state: DrawerSwipeState) {
    awaitEachGesture {
        // requireUnconsumed = false lets the drawer see a press even when a child has already
        // consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // While the drawer is visible the press is ignored, so nothing is tracked and no settle is
        // issued.
        if (state.isVisible) return@awaitEachGesture

        val velocityTracker = VelocityTracker()
        velocityTracker.addPosition(down.uptimeMillis, down.position)

        val slop = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
            // Hand the over-slop amount to the drawer right away so it follows the finger
            // from the moment the touch slop is crossed.
            if (state.onDrag(over) != 0f) change.consume()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
        }
        // A null result means the pointer went up or another handler took the move before slop, so
        // no settle happens.
        if (slop == null) return@awaitEachGesture

        verticalDrag(slop.id) { change ->
            val delta = change.positionChange().y
            // Consume only when the drawer took part of the delta, leaving other moves for other
            // handlers.
            if (state.onDrag(delta) != 0f) change.consume()
            velocityTracker.addPosition(change.uptimeMillis, change.position)
        }

        val velocity = velocityTracker.calculateVelocity()
        // Velocity is in pixels per second, and this path always asks for a settle.
        state.onDragStopped(velocity.y, commitOnAnyUpwardDrag = true)
    }
}

/** Creates and remembers the [DrawerNestedScrollConnection] that forwards nested scrolls
 * and flings from a scroll container to [state]. */
@Composable
fun rememberDrawerNestedScrollConnection(state: DrawerSwipeState): DrawerNestedScrollConnection =
    remember(state) { DrawerNestedScrollConnection(state) }
