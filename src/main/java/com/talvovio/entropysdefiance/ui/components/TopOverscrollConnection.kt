package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested scroll connection that dismisses the drawer when the user keeps dragging down past
 * the top edge of the list.
 *
 * Accumulates pull-down drag (delta.y > 0) from onPostScroll; once it reaches
 * [pullToCloseThresholdPx] the current pull-down action fires. An upward drag resets the
 * accumulated distance.
 */
internal class TopOverscrollConnection(
    private val pullToCloseThresholdPx: Float,
    private val currentOnPullDown: State<() -> Unit>
) : NestedScrollConnection {
    /**
     * Sum of leftover downward drag in px. With a 200px threshold, leftovers of 120 then 90 reach
     * 210 and fire. It resets on an upward drag, after firing, and after each fling.
     */
    private var pulled = 0f
    private var sawUserDrag = false
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.Drag) {
            sawUserDrag = true
            // An upward drag discards a partial pull, so only an unbroken pull-down can close the
            // drawer.
            if (available.y < 0f) pulled = 0f
        }
        return Offset.Zero
    }
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        if (source == NestedScrollSource.Drag && available.y > 0f) {
            pulled += available.y
            if (pulled >= pullToCloseThresholdPx) {
                pulled = 0f
                currentOnPullDown.value()
                // Claiming the leftover keeps the parent from also scrolling on the drag that
                // fired.
                return available
            }
        } else if (source != NestedScrollSource.Fling) {
            // Upward leftovers pass through unclaimed.
            return Offset.Zero
        }
        // Downward drag leftovers and fling leftovers are claimed here.
        return available
    }
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // The flag is read before it is cleared, so it reflects only drags since the last fling.
        val sawDrag = sawUserDrag
        sawUserDrag = false
        pulled = 0f
        // After a user drag nothing is claimed; otherwise the remaining velocity is.
        return if (sawDrag) Velocity.Zero else available
    }
}
