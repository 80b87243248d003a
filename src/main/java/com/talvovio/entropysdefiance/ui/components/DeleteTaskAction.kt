/*
 * Wraps a delete callback as a no-argument function that passes the bound task's id.
 */
package com.talvovio.entropysdefiance.ui.components

import com.talvovio.entropysdefiance.model.Task

internal class DeleteTaskAction(
    private val onDeleteTask: (String) -> Unit,
    private val task: Task
) : () -> Unit {
    override fun invoke() {
        onDeleteTask(task.id)
    }
}
