package com.talvovio.entropysdefiance.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.derivedStateOf
import com.talvovio.entropysdefiance.ui.theme.Motion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vertical motion state for a bottom drawer, expressed as a single normalised [progress]
 * in [0, 1] (0 = closed, 1 = open).
 *
 * [onDrag] is called with the vertical pointer delta (negative = finger up); the
 * position snaps 1:1 with the finger until the release is reported via
 * [onDragStopped], which settles [progress] to 0 or 1 per [settle].
 */
class DrawerSwipeState(private val scope: CoroutineScope) {
    /**
     * The bounds clamp the animated value, so progress stays within [0, 1] even during snapTo and
     * animateTo.
     */
    private val animatable = Animatable(0f).apply { updateBounds(0f, 1f) }

    /** Current normalised position. 0 = closed, 1 = open. */
    val progress: Float get() = animatable.value

    /**
     * Snap 1:1. Pointer moves up (negative Y) → pane rises (progress increases).
     *
     * Returns the consumed portion of [deltaPx] so the caller can tell the
     * framework how much scroll was claimed. Clamped against `rawProgress`
     * at the 0/1 bounds.
     */
    fun onDrag(deltaPx: Float): Float {
        // Before layout the height is 0. Returning early keeps dragTravelPx() from dividing by
        // zero.
        if (sheetHeightPx <= 0f) return 0f
        if (!isDragging) {
            // Fresh drag gesture. Re-anchor rawProgress to the animatable so a
            // drag that starts mid-animation doesn't inherit the previous
            // gesture's offset, and latch the press origin so settle() can
            // measure the drag displacement.
            isDragging = true
            rawProgress = animatable.value
            dragOrigin = animatable.value
        }
        // Full travel takes half the sheet height. With a 1000 px sheet, deltaPx = -50 adds 0.1
        // progress.
        val dragPx = dragTravelPx()
        // Update the raw target, clamped to [0, 1].
        val targetDelta = -deltaPx / dragPx
        val newRaw = (rawProgress + targetDelta).coerceIn(0f, 1f)
        val appliedTargetDelta = newRaw - rawProgress
        // At a bound nothing is consumed, so the remaining scroll passes on to other nested-scroll
        // consumers.
        if (appliedTargetDelta == 0f) return 0f
        rawProgress = newRaw

        // Position follows target 1:1 via snapTo; launched because snapTo is suspend.
        scope.launch { animatable.snapTo(rawProgress) }
        // Return the clamped (actual-applied) amount so downstream nested-
        // scroll consumers see the true consumption.
        return -appliedTargetDelta * dragPx
    }

    /** Drag-distance headroom as half the pane height; positive [onDrag] deltas (finger/thumb down) shrink progress. */
    private fun dragTravelPx(): Float = sheetHeightPx * DRAG_DISTANCE_FRACTION

    // Sheet height in pixels. Needed to convert raw Y deltas into [0,1].
    var sheetHeightPx: Float = 0f

    /** Whether a drag gesture is currently in progress. */
    private var isDragging = false

    /** Progress at the start of the current drag. Used to measure the drag displacement. */
    private var dragOrigin = 0f

    /** Target position driven by the pointer, clamped to [0, 1]. */
    private var rawProgress = 0f

    /** Finger/thumb-up handoff: settles the drawer in [scope]. */
    fun onDragStopped(velocityPxPerSec: Float, commitOnAnyUpwardDrag: Boolean = false) {
        scope.launch { settle(velocityPxPerSec, commitOnAnyUpwardDrag) }
    }

    /**
     * Finger/thumb-up handoff - animates the pane to open or closed.
     *
     * Velocity + displacement together decide open vs. closed:
     *   - **Flick up** (velocity < -[FLING_VELOCITY_PX_PER_SEC]) -> OPEN.
     *   - **Fling down** (velocity > [FLING_VELOCITY_PX_PER_SEC]) -> CLOSE.
     *   - **Soft release** (sub-fling velocity, any direction): split
     *     on drag displacement vs [COMMIT_FRACTION].
     *
     * [commitOnAnyUpwardDrag] forces OPEN for any upward drag.
     *
     * The animation's initial velocity is `-velocity / dragTravel` so a fast flick
     * carries momentum into the animation.
     */
    suspend fun settle(velocityPxPerSec: Float, commitOnAnyUpwardDrag: Boolean = false) {
        isDragging = false
        // This is cleared before the height guard, so the next onDrag always re-anchors. The guard
        // also protects the division below.
        if (sheetHeightPx <= 0f) return
        val dragDisplacement = rawProgress - dragOrigin
        // Displacement-only command: a drag latches to its new state once it
        // travels at least COMMIT_FRACTION of progress; below the fraction the
        // drag cancels to its origin. Without displacement, the nearer end wins.
        val crossedOver = when {
            // An upward drag opens only after travelling at least COMMIT_FRACTION. A downward drag
            // shorter than COMMIT_FRACTION settles open, so a short pull-down snaps back. For
            // example, 0.2 up closes, and 0.2 down opens.
            dragDisplacement > 0f -> dragDisplacement >= COMMIT_FRACTION
            dragDisplacement < 0f -> -dragDisplacement < COMMIT_FRACTION
            else -> animatable.value >= 0.5f
        }
        val destination = when {
            (commitOnAnyUpwardDrag && dragDisplacement > 0f) -> 1f
            // Fling velocity overrides displacement unless commitOnAnyUpwardDrag already forced
            // open.
            velocityPxPerSec < -FLING_VELOCITY_PX_PER_SEC -> 1f  // flick up -> open (even after a pull-down)
            velocityPxPerSec > FLING_VELOCITY_PX_PER_SEC -> 0f   // commit-fling down -> close
            else -> if (crossedOver) 1f else 0f                  // soft release -> position-based
        }
        // This converts px/s into progress units per second. With sheetHeightPx = 1000, dragTravel
        // is 500, so a flick of -1000 px/s starts the animation at +2 progress/s.
        val initialProgressVelocity = -velocityPxPerSec / dragTravelPx()
        animatable.animateTo(
            destination,
            animationSpec = Motion.settle,
            initialVelocity = initialProgressVelocity,
        )
    }

    private val isVisibleState = derivedStateOf { animatable.value > 0f }
    /**
     * This reads targetValue rather than value, so it turns true as soon as an animation toward 1
     * starts.
     */
    private val isOpenState = derivedStateOf { animatable.targetValue == 1f }
    private val isFullyOpenState = derivedStateOf { animatable.value >= 1f }

    val isVisible: Boolean get() = isVisibleState.value

    /** True once the trajectory has targeted fully-open. */
    val isOpen: Boolean get() = isOpenState.value

    /** True only when the drawer is visually AT the open end-stop (progress ≥ 1).
     * During the close transition the target flips to 0 while progress trails behind,
     * so isOpen is already false while this may still be true.
     */
    val isFullyOpen: Boolean get() = isFullyOpenState.value

    fun open() {
        // Ending the drag makes the next onDrag re-anchor to wherever this animation has reached.
        isDragging = false
        scope.launch {
            animatable.animateTo(1f, animationSpec = Motion.settle)
        }
    }

    fun close() {
        // Same reason as in open().
        isDragging = false
        scope.launch {
            animatable.animateTo(0f, animationSpec = Motion.settle)
        }
    }
    private companion object {
        const val DRAG_DISTANCE_FRACTION = 0.5f

        /** Drag displacement (in progress units) past which a released drag latches to its new state. */
        const val COMMIT_FRACTION = 0.3f

        /** Velocity threshold in px/s that flips the settle decision regardless of position. */
        const val FLING_VELOCITY_PX_PER_SEC = 400f
    }
}
