/*
 * Adapts moveTask to a plain function type, so callers need no reference to the view model.
 */
package com.talvovio.entropysdefiance

import com.talvovio.entropysdefiance.model.TimeHorizon
import com.talvovio.entropysdefiance.viewmodel.TaskViewModel

// Forwards task moves to the view model
class TaskMover(private val viewModel: TaskViewModel) : (String, TimeHorizon) -> Unit {
    override fun invoke(taskId: String, horizon: TimeHorizon) {
        viewModel.moveTask(taskId, horizon)
    }
}
