package com.talvovio.entropysdefiance

import com.talvovio.entropysdefiance.viewmodel.TaskViewModel

// Forwards task completion to the view model
class TaskCompleter(private val viewModel: TaskViewModel) : (String) -> Unit {
    /**
     * Passes the ID through unchanged. No validation happens here.
     */
    override fun invoke(taskId: String) {
        viewModel.completeTask(taskId)
    }
}
