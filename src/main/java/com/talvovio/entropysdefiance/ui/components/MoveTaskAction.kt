/*
 * Binds a task to a move callback: invoking it with a new horizon forwards the task's id and that
 * horizon.
 */
package com.talvovio.entropysdefiance.ui.components

import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon

internal class MoveTaskAction(
    private val onMoveTask: (String, TimeHorizon) -> Unit,
    private val task: Task
) : (TimeHorizon) -> Unit {
    override fun invoke(newHorizon: TimeHorizon) {
        onMoveTask(task.id, newHorizon)
    }
}
