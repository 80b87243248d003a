/*
 * Keeps the state for a focused single-task session, a dialog flag with its selected task, and a
 * copy of another view model's task list. Tasks arrive only after setTaskViewModel starts
 * collecting that model's task flow, so until then the list is empty and completing does nothing.
 * Starting uses the dialog's selected task or else the first task by horizon, and completing hands
 * the task id to the task view model and resets the session.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvovio.entropysdefiance.EntropysDefianceApplication
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ZenModeViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as EntropysDefianceApplication
    private var taskViewModel: TaskViewModel? = null

    private val _zenModeState = MutableStateFlow(ZenModeState())
    val zenModeState: StateFlow<ZenModeState> = _zenModeState.asStateFlow()

    private val _showDurationDialog = MutableStateFlow(false)
    val showDurationDialog: StateFlow<Boolean> = _showDurationDialog.asStateFlow()

    private val _selectedTask = MutableStateFlow<Task?>(null)
    val selectedTask: StateFlow<Task?> = _selectedTask.asStateFlow()

    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()

    fun setTaskViewModel(viewModel: TaskViewModel) {
        taskViewModel = viewModel
        
        // Observe tasks from TaskViewModel
        viewModelScope.launch {
            // The collector lives as long as viewModelScope; each emission replaces the list, then
            // fills in a task for an active session that has none.
            viewModel.tasks.collect { tasks ->
                _tasks.value = tasks
                updateCurrentTask()
            }
        }
    }

    fun showDurationDialog() {
        _showDurationDialog.value = true
    }

    fun showDurationDialogForTask(task: Task) {
        _selectedTask.value = task
        _showDurationDialog.value = true
    }

    fun hideDurationDialog() {
        _showDurationDialog.value = false
        _selectedTask.value = null
    }

    fun startZenModeDirectly(task: Task) {
        _zenModeState.value = ZenModeState(
            isActive = true,
            currentTask = task,
            startTime = LocalDateTime.now()
        )
    }

    fun startZenMode(duration: Int = 0) {
        val taskToStart = _selectedTask.value ?: findNextTask()
        
        // If nothing is selected and no task matches any horizon, the session state is left as it
        // was, but the dialog still closes.
        if (taskToStart != null) {
            _zenModeState.value = ZenModeState(
                isActive = true,
                currentTask = taskToStart,
                startTime = LocalDateTime.now()
            )
        }
        
        // This also clears _selectedTask, so a later start with no selection falls back to
        // findNextTask.
        hideDurationDialog()
    }

    private fun exitZenMode() {
        _zenModeState.value = ZenModeState()
    }

    fun completeCurrentTask() {
        val currentTask = _zenModeState.value.currentTask
        if (currentTask != null) {
            // With no task view model set, nothing happens and the session stays active.
            taskViewModel?.let {
                it.completeTask(currentTask.id)
                exitZenMode()
            }
        }
    }

    private fun findNextTask(): Task? {
        val currentTasks = _tasks.value
        
        // Priority: Today > This Week > This Month > This Year > This Life
        val horizonPriorities = listOf(
            TimeHorizon.Today,
            TimeHorizon.ThisWeek,
            TimeHorizon.ThisMonth,
            TimeHorizon.ThisYear,
            TimeHorizon.ThisLife
        )
        
        // Horizon order wins over list order: for [ThisMonth A, ThisWeek B] the result is B.
        for (horizon in horizonPriorities) {
            val taskInHorizon = currentTasks.firstOrNull { 
                it.timeHorizon == horizon 
            }
            if (taskInHorizon != null) {
                return taskInHorizon
            }
        }
        
        return null
    }

    private fun updateCurrentTask() {
        val currentState = _zenModeState.value
        // A task already in an active session is kept even if it has left the list; findNextTask
        // may still return null here.
        if (currentState.isActive && currentState.currentTask == null) {
            val nextTask = findNextTask()
            _zenModeState.value = currentState.copy(currentTask = nextTask)
        }
    }
}
