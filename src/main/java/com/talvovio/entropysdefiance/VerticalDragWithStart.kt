/*
 * Opens the app drawer on an upward drag and records where the drag began. dragAmount sums the
 * deltas of the current drag, where upward is negative, and resets on each start. The drawer opens
 * mid-drag once the sum passes -30 or on release past -20.
 */
package com.talvovio.entropysdefiance

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.verticalDragWithStart(dragStart: MutableState<Offset>, showAppDrawer: MutableState<Boolean>) {
    var dragAmount = 0f
    detectVerticalDragGestures(
        onDragStart = { offset ->
            dragStart.value = offset
            dragAmount = 0f
        },
        onDragEnd = {
            if (dragAmount < -20) {
                showAppDrawer.value = true
            }
        },
        onDragCancel = { /* Do nothing */ },
        onVerticalDrag = { change, delta ->
            dragAmount += delta
            if (delta < -5f) {
                change.consume()
                if (dragAmount < -30f) {
                    showAppDrawer.value = true
                }
            }
        }
    )
}
