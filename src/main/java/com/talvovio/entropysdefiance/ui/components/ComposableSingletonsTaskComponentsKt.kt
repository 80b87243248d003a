package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these lambdas capture state, so each val is built once and reused.
 */
internal object `ComposableSingletons$TaskComponentsKt` {
    internal val `lambda$_1193301910`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "Add Task")
    }

    /**
     * Screen readers announce this icon by its content description.
     */
    internal val `lambda$_968841302`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Complete Task")
    }

    /**
     * These two need a RowScope receiver, unlike the plain lambdas, so they fit only row-content
     * slots.
     */
    internal val `lambda$_647339361`: @Composable RowScope.() -> Unit = { Text(text = "Add") }

    internal val `lambda$738081838`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    internal val `lambda$2052019278`: @Composable () -> Unit = { Text(text = "Task") }
}
