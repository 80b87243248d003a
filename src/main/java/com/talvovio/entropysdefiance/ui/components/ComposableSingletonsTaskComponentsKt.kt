/*
 * Collects five shared composable lambdas for task UI: two icons, two RowScope labels and one
 * receiverless label. The object creates all of them on first access and reuses them after that.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTaskComponentsKt {
    /**
     * No tint is given, so the icon takes the current content colour of whatever encloses it.
     */
    internal val addTaskIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add Task")
    }

    internal val completeTaskIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Complete Task")
    }

    /**
     * Add and Cancel take RowScope so they can serve as Row-based button content.
     */
    internal val addLabel: @Composable RowScope.() -> Unit = { Text(text = "Add") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    /**
     * Without a receiver, taskLabel fits any plain composable slot rather than only Row content.
     */
    internal val taskLabel: @Composable () -> Unit = { Text(text = "Task") }
}
