/*
 * Holds fixed composable lambdas for use as slot content: one that draws nothing, and three that
 * each draw a 24 dp Material icon with an accessibility label.
 */
package com.talvovio.entropysdefiance

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivityKt {
  /**
   * Draws nothing, so it can fill a required content slot that should stay empty.
   */
  val emptyContent: @Composable () -> Unit = {  }
  /**
   * Screen readers announce the contentDescription text for this icon.
   */
  val addCalendarEventIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.DateRange,
      contentDescription = "Add Calendar Event",
      modifier = Modifier.size(24.dp),
    )
  }
  val addTaskIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = "Add Task",
      modifier = Modifier.size(24.dp),
    )
  }
  /**
   * The auto-mirrored arrow flips to point left in right-to-left layouts.
   */
  val peekNextTimeHorizonIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
      contentDescription = "Peek Next Time Horizon",
      modifier = Modifier.size(24.dp),
    )
  }
}
