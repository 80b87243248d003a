/*
 * Loads a task into shared Compose edit-dialog state when invoked. It copies the id, title,
 * deadline flag and deadline, turns on edit mode and clears the days field, then opens the dialog
 * last.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import com.talvovio.entropysdefiance.model.Task
import java.time.LocalDate

internal class EditTaskAction(
    private val task: Task,
    private val currentEditTaskId: MutableState<String?>,
    private val taskTitle: MutableState<String>,
    private val isEditMode: MutableState<Boolean>,
    private val isDeadlineTask: MutableState<Boolean>,
    private val selectedDeadline: MutableState<LocalDate?>,
    private val daysNeeded: MutableState<String>,
    private val showTaskDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        currentEditTaskId.value = task.id
        taskTitle.value = task.title
        isEditMode.value = true
        isDeadlineTask.value = task.isDeadlineTask
        selectedDeadline.value = task.deadline
        // The days field is reset to empty rather than filled from the task.
        daysNeeded.value = ""
        showTaskDialog.value = true
    }
}
