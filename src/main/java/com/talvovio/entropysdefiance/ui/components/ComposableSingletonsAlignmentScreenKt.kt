/*
 * Keeps fixed icon and label composables in a Kotlin object, so each lambda is created once and
 * every caller shares that instance.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable content used by AlignmentScreen.
object ComposableSingletonsAlignmentScreenKt {
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * The icon shows no text, so contentDescription gives accessibility services a label to
     * announce.
     */
    internal val addTaskIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add Task")
    }

    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts, so the arrow keeps
     * pointing forward.
     */
    internal val nextHorizonIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next Horizon")
    }

    /**
     * The RowScope receiver lets these labels fill Row-scoped slots, such as Material3 button
     * content.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
