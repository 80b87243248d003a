/*
 * Keeps fixed composable lambdas in a Kotlin object, so each val is built once and every reference
 * returns that same lambda instance.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable content used by AddTaskScreen.
object ComposableSingletonsAddTaskScreenKt {
    internal val emptyContent: @Composable () -> Unit = {}

    internal val otherEmptyContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets this lambda fill Row-scoped content slots, such as the content of
     * a Material3 button.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
