package com.talvovio.entropysdefiance

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Opens the drawer on an upward drag past 30 px mid-gesture, or past 20 px at release.
 */
suspend fun PointerInputScope.detectAppDrawerDrag(
    showAppDrawer: MutableState<Boolean>
) {
    // Accumulated per gesture and reset in onDragStart; this handler only ever opens the drawer,
    // never closes it.
    var dragOffset = 0f
    detectVerticalDragGestures(
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            dragOffset += dragAmount
            // If we've dragged up significantly (negative offset means upward)
            if (dragOffset < -30f) {
                showAppDrawer.value = true
            }
        },
        onDragStart = {
            dragOffset = 0f
        },
        onDragEnd = {
            // A smaller upward drag is enough once the gesture ends
            if (dragOffset < -20f) {
                showAppDrawer.value = true
            }
        },
        onDragCancel = { }
    )
}
