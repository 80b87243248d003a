/*
 * Renders one row of a lazy task list by index. It looks up the task, builds delete, move and edit
 * actions bound to it, and passes them with the current horizon to AlignmentTaskItem. Every row's
 * edit action writes into the same caller-owned MutableState holders, so tapping any row fills one
 * shared task dialog.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDate

class ItemContent(
    private val items: List<Task>,
    private val onDeleteTask: (String) -> Unit,
    private val onMoveTask: (String, TimeHorizon) -> Unit,
    private val currentHorizon: TimeHorizon,
    private val currentEditTaskId: MutableState<String?>,
    private val taskTitle: MutableState<String>,
    private val isEditMode: MutableState<Boolean>,
    private val isDeadlineTask: MutableState<Boolean>,
    private val selectedDeadline: MutableState<LocalDate?>,
    private val daysNeeded: MutableState<String>,
    private val showTaskDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list's item count must match this list's
        // size.
        val task = items[index]
        // Callbacks are remembered so they stay stable across recompositions of the same task
        val onDelete = remember(onDeleteTask, task) { DeleteTaskAction(onDeleteTask, task) }
        // Moving forwards the chosen horizon together with this task's id to onMoveTask.
        val onMove = remember(onMoveTask, task) { MoveTaskAction(onMoveTask, task) }
        // Recreated when this row's task changes, so editing loads its current title and deadline.
        val onEdit = remember(task) {
            EditTaskAction(
                task = task,
                currentEditTaskId = currentEditTaskId,
                taskTitle = taskTitle,
                isEditMode = isEditMode,
                isDeadlineTask = isDeadlineTask,
                selectedDeadline = selectedDeadline,
                daysNeeded = daysNeeded,
                showTaskDialog = showTaskDialog
            )
        }
        AlignmentTaskItem(
            task = task,
            onDelete = onDelete,
            onMove = onMove,
            onClick = onEdit,
            horizon = currentHorizon
        )
    }
}
