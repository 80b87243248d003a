package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable content used by AddTaskScreen.
object ComposableSingletonsAddTaskScreenKt {
    /**
     * Emits no UI, so whatever slot takes it stays empty.
     */
    internal val `lambda$483762219`: @Composable () -> Unit = {}

    internal val `lambda$489310654`: @Composable () -> Unit = {}

    /**
     * RowScope receiver: only callable inside a Row-scoped slot.
     */
    internal val `lambda$389965822`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1632617877`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
