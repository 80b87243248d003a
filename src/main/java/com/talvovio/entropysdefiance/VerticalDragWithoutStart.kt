/*
 * Opens the app drawer on an upward drag like the start-recording variant, but consumes every drag
 * step in either direction.
 */
package com.talvovio.entropysdefiance

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.verticalDragWithoutStart(showAppDrawer: MutableState<Boolean>) {
    var dragAmount = 0f
    detectVerticalDragGestures(
        onDragStart = { dragAmount = 0f },
        onDragEnd = {
            if (dragAmount < -20) {
                showAppDrawer.value = true
            }
        },
        onDragCancel = { /* Do nothing */ },
        onVerticalDrag = { change, delta ->
            change.consume()
            dragAmount += delta
            if (dragAmount < -30f) {
                // Deltas of -15 then -16 sum to -31, which opens the drawer before release; a drag
                // ending at -25 opens it on release instead.
                showAppDrawer.value = true
            }
        }
    )
}
