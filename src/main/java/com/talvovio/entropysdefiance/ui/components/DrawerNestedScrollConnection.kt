package com.talvovio.entropysdefiance.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Passes scroll left over by a child to the drawer. Only drag-sourced scroll moves it, and flings
 * go through onPreFling.
 */
class DrawerNestedScrollConnection(private val state: DrawerSwipeState) : NestedScrollConnection {
    // Set once the child consumes any vertical scroll; reset when the next fling starts.
    private var childScrolledThisGesture = false

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = super.onPostFling(consumed, available)

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.Drag) return Offset.Zero
        // While the drawer is partly pulled, downward scroll moves the drawer first.
        if (state.progress > 0f && available.y > 0f) {
            return Offset(0f, state.onDrag(available.y))
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (source != NestedScrollSource.Drag) return Offset.Zero
        if (consumed.y != 0f) childScrolledThisGesture = true
        // Only upward leftover (negative y) reaches the drawer. Downward leftover is returned
        // unconsumed.
        if (available.y >= 0f) return Offset.Zero
        return Offset(0f, state.onDrag(available.y))
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // Captured before the reset below.
        val commitOnAnyUpwardDrag = !childScrolledThisGesture
        childScrolledThisGesture = false
        // With the drawer fully closed, the child keeps the whole fling.
        if (state.progress <= 0f) return Velocity.Zero
        // The whole fling velocity is reported as consumed by the drawer.
        state.settle(available.y, commitOnAnyUpwardDrag)
        return available
    }
}
