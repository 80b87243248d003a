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
    /**
     * Emits no UI.
     */
    internal val `lambda$_122307313`: @Composable () -> Unit = {}

    /**
     * Screen readers announce contentDescription, since the icon has no visible label.
     */
    internal val `lambda$1644334750`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Add Task")
    }

    /**
     * AutoMirrored flips this arrow in right-to-left layouts so it keeps pointing forward.
     */
    internal val `lambda$1746677469`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next Horizon")
    }

    internal val `lambda$575218329`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$576721356`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
