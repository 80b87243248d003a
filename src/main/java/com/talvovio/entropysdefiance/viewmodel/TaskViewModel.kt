/*
 * Keeps the app's tasks in memory and mirrors them to a file whose path is read from settings on
 * every load, write and poll. At startup it moves any tasks from an old Room database into that
 * file, loads the file, then polls it every two seconds and reloads when the tasks in it change.
 * Each public edit changes _taskDataList, writes the whole list to the file, then reloads from the
 * file. tasks is rebuilt from what was read back, and holds only pending tasks in sorted order.
 * lastFileHash and isWriting are shared by the write, load and poll paths so that the viewmodel's
 * own writes do not count as external changes.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvovio.entropysdefiance.EntropysDefianceApplication
import com.talvovio.entropysdefiance.data.DatabaseMigrationHelper
import com.talvovio.entropysdefiance.data.SettingsRepository
import com.talvovio.entropysdefiance.data.TaskData
import com.talvovio.entropysdefiance.data.TaskFileRepository
import com.talvovio.entropysdefiance.data.TaskReadResult
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import com.talvovio.entropysdefiance.utils.calculateTimeHorizonFromDate
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Polling interval, in milliseconds
 */
private const val POLLING_INTERVAL_MS = 2000L

private const val TASK_VM_TAG = "TaskViewModel"

class TaskViewModel(application: Application) : AndroidViewModel(application) {

    private val fileRepository = TaskFileRepository(application)
    /**
     * The cast requires the Application to be an EntropysDefianceApplication; any other
     * Application subclass throws ClassCastException when the viewmodel is built.
     */
    private val settingsRepository = (application as EntropysDefianceApplication).settingsRepository

    /**
     * Holds only pending tasks, converted to Task and sorted; loadTasksFromFile is the only place
     * that sets it to a non-empty list.
     */
    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()

    // Track the full task list (including completed tasks)
    private val _taskDataList = MutableStateFlow<List<TaskData>>(emptyList())

    /**
     * Hash of the last tasks read from or written to the file. A value of 0 means no baseline yet,
     * and checkForExternalChanges then records the hash without reloading.
     */
    private var lastFileHash = 0
    /**
     * True while writeTasksToFile runs, so a poll that fires during a write returns without
     * reading the file.
     */
    private var isWriting = false

    // Periodic update checking
    private val prefs: SharedPreferences = application.getSharedPreferences("task_horizon_updates", Context.MODE_PRIVATE)
    /**
     * Holds the ISO date string from LocalDate.toString, which LocalDate.parse reads back in
     * checkAndUpdateDeadlineTaskHorizons.
     */
    private val LAST_UPDATE_DATE_KEY = "last_deadline_update_date"

    /**
     * Kept so that checkAndUpdateDeadlineTaskHorizons can wait for it. The order matters:
     * migration writes to the file before the load reads it, and polling starts only after the
     * load has set a hash baseline.
     */
    private val startup: Job
    init {
        startup = viewModelScope.launch {
            checkAndMigrateFromOldDatabase()
            loadTasksFromFile()
            startFilePolling()
        }
    }

    /**
     * Check for and migrate from old Room database if it exists
     */
    private suspend fun checkAndMigrateFromOldDatabase() {
        try {
            // With no old database, nothing else is done, and the startup goes on to load the
            // file.
            if (!DatabaseMigrationHelper.hasOldDatabase(getApplication())) {
                return
            }

            Log.d(TASK_VM_TAG, "Old database found, starting automatic migration")

            // Perform migration
            val migratedTasks = DatabaseMigrationHelper.migrateFromOldDatabase(getApplication())

            // A null or empty result returns before any deletion, so the old database stays in
            // place.
            if (migratedTasks == null || migratedTasks.isEmpty()) {
                Log.d(TASK_VM_TAG, "No tasks found in old database or migration failed")
                return
            }

            Log.d(TASK_VM_TAG, "Migrated ${migratedTasks.size} tasks from old database")

            // Get current settings
            val settings = settingsRepository.settingsFlow.first()
            val taskFilePath = settings.taskFilePath

            // CRITICAL: Only proceed with deletion if we successfully write to the file
            if (taskFilePath.isNotEmpty()) {
                // The old database is deleted only after this write reports success. With no file
                // path or a failed write, it is kept.
                val writeSuccess = fileRepository.writeTasksToFile(migratedTasks, taskFilePath)

                if (writeSuccess) {
                    Log.d(TASK_VM_TAG, "Successfully wrote migrated tasks to file")
                    // Delete old database only after successful write
                    DatabaseMigrationHelper.deleteOldDatabase(getApplication())
                } else {
                    Log.e(TASK_VM_TAG, "Failed to write migrated tasks to file")
                }
            } else {
                Log.w(TASK_VM_TAG, "No file path configured, cannot complete migration")
            }
        } catch (e: Exception) {
            // Any exception is caught here, so the startup still goes on to load the file and
            // start polling.
            Log.e(TASK_VM_TAG, "Error during database migration: ${e.message}", e)
        }
    }

    private fun startFilePolling() {
        // The loop has no exit of its own. The cancellable delay ends it when viewModelScope is
        // cancelled with the viewmodel.
        viewModelScope.launch {
            while (true) {
                delay(POLLING_INTERVAL_MS)
                checkForExternalChanges()
            }
        }
    }

    private suspend fun checkForExternalChanges() {
        try {
            // This skips the cycle while a write is in progress. The next tick checks again.
            if (isWriting) return

            val settings = settingsRepository.settingsFlow.first()
            val taskFilePath = settings.taskFilePath

            if (taskFilePath.isEmpty()) return

            // A failed read skips this poll cycle; the next tick tries again.
            val tasksFromFile =
                fileRepository.readTasksFromFile(taskFilePath) as? TaskReadResult.Success
            if (tasksFromFile == null) {
                Log.w(TASK_VM_TAG, "Skipping external-change check: task file could not be read")
                return
            }

            val currentHash = computeTaskListHash(tasksFromFile.tasks)

            // Reloads only when a baseline exists and the file's hash differs from it. On the
            // first successful poll after a failed or empty load, the hash is only recorded.
            if (currentHash != lastFileHash && lastFileHash != 0) {
                Log.d(TASK_VM_TAG, "External file change detected, reloading tasks")
                loadTasksFromFile()
            }

            // Set on every successful read, even after a reload (which also sets it), so the next
            // poll compares against this file state.
            lastFileHash = currentHash
        } catch (e: Exception) {
            Log.e(TASK_VM_TAG, "Error checking for external changes: ${e.message}", e)
        }
    }

    /**
     * Sorting by id first means that a reordered file hashes the same. Only id, title and
     * isCompleted are included, so an external change to, for example, a task's timeHorizon or
     * deadline gives the same hash and triggers no reload.
     */
    private fun computeTaskListHash(tasks: List<TaskData>): Int {
        return tasks
            .sortedBy { it.id }
            .joinToString { "${it.id}:${it.title}:${it.isCompleted}" }
            .hashCode()
    }

    private suspend fun loadTasksFromFile() {
        try {
            val settings = settingsRepository.settingsFlow.first()
            val taskFilePath = settings.taskFilePath

            // An empty path clears both lists rather than keeping tasks from a previously
            // configured file.
            if (taskFilePath.isEmpty()) {
                Log.d(TASK_VM_TAG, "No file path configured, using empty task list")
                _taskDataList.value = emptyList()
                _tasks.value = emptyList()
                return
            }

            Log.d(TASK_VM_TAG, "Loading tasks from file: $taskFilePath")
            val readResult = fileRepository.readTasksFromFile(taskFilePath)

            // A failed read must not wipe the in-memory state; keep the current tasks.
            if (readResult !is TaskReadResult.Success) {
                Log.w(TASK_VM_TAG, "Could not read task file; keeping current tasks to avoid data loss")
                return
            }
            val allTasks = readResult.tasks

            // The full list, including completed tasks, is kept for counts and writes. The UI list
            // below puts deadline tasks first, then orders by horizon from Today to ThisLife, then
            // by earliest deadline, with a null deadline ahead of any date.
            _taskDataList.value = allTasks

            // Only show pending tasks for UI
            val newTasks = allTasks
                .filter { !it.isCompleted }
                .map { it.toTask() }
                .sortedWith(DeadlineThenComparator(TimeHorizonThenComparator(TaskDeadlineFlagComparator())))

            _tasks.value = newTasks
            // Records what was just loaded, so the next poll reloads only if the file has changed
            // since.
            lastFileHash = computeTaskListHash(allTasks)

            Log.d(TASK_VM_TAG, "Loaded ${allTasks.size} total tasks, ${newTasks.size} pending")
        } catch (e: Exception) {
            Log.e(TASK_VM_TAG, "Error loading tasks from file: ${e.message}", e)
        }
    }

    private suspend fun writeTasksToFile() {
        // The flag is set before the first suspension point, and the finally block clears it on
        // every exit path, including the early return and exceptions.
        isWriting = true
        try {
            val settings = settingsRepository.settingsFlow.first()
            val taskFilePath = settings.taskFilePath

            if (taskFilePath.isEmpty()) {
                Log.d(TASK_VM_TAG, "No file path configured, skipping write")
                return
            }

            // The whole in-memory list is written, completed tasks included, not just the pending
            // tasks shown in tasks.
            val tasks = _taskDataList.value
            Log.d(TASK_VM_TAG, "Writing ${tasks.size} tasks to file: $taskFilePath")

            val success = fileRepository.writeTasksToFile(tasks, taskFilePath)

            if (success) {
                // The hash of exactly what was written becomes the baseline, so the poll does not
                // treat this write as an external change.
                lastFileHash = computeTaskListHash(tasks)
            } else {
                Log.e(TASK_VM_TAG, "Write failed; in-memory tasks kept, file left unchanged")
            }
        } catch (e: Exception) {
            Log.e(TASK_VM_TAG, "Error writing tasks to file: ${e.message}", e)
        } finally {
            isWriting = false
        }
    }

    fun addTask(title: String, timeHorizon: TimeHorizon) {
        viewModelScope.launch {
            // The next autoId is one past the largest existing one, with a null autoId counted as
            // 0. Example: autoIds 3, null and 7 give 8, and an empty list gives 1.
            val maxAutoId = _taskDataList.value.maxOfOrNull { it.autoId ?: 0L } ?: 0L
            val newTaskData = TaskData(
                id = UUID.randomUUID().toString(),
                title = title,
                timeHorizon = timeHorizon.name,
                autoId = maxAutoId + 1,
                createdAt = LocalDateTime.now()
            )

            // The reload after the write rebuilds tasks from the file, which is how the new task
            // reaches the UI list.
            _taskDataList.value = _taskDataList.value + newTaskData
            writeTasksToFile()
            loadTasksFromFile()
        }
    }

    fun addDeadlineTask(title: String, deadline: LocalDate, daysNeeded: Int) {
        viewModelScope.launch {
            val maxAutoId = _taskDataList.value.maxOfOrNull { it.autoId ?: 0L } ?: 0L
            // The do date is the deadline minus the days needed. Example: a deadline 10 days away
            // with daysNeeded 4 gives a doDate 6 days away, and the horizon is derived from that
            // doDate.
            val doDate = deadline.minusDays(daysNeeded.toLong())
            val horizon = calculateTimeHorizonFromDate(doDate)
            val newTaskData = TaskData(
                id = UUID.randomUUID().toString(),
                title = title,
                timeHorizon = horizon.name,
                autoId = maxAutoId + 1,
                createdAt = LocalDateTime.now(),
                isDeadlineTask = true,
                deadline = deadline,
                daysNeeded = daysNeeded,
                doDate = doDate
            )

            _taskDataList.value = _taskDataList.value + newTaskData
            writeTasksToFile()
            loadTasksFromFile()
        }
    }


    /**
     * The task stays in the file with isCompleted set. The reload then drops it from tasks, but it
     * still counts in the task counts. An unknown id leaves the list unchanged, but the list is
     * still written.
     */
    fun completeTask(taskId: String) {
        viewModelScope.launch {
            val updatedList = _taskDataList.value.map { taskData ->
                if (taskData.id == taskId) taskData.copy(isCompleted = true)
                else taskData
            }

            _taskDataList.value = updatedList
            writeTasksToFile()
            loadTasksFromFile()
        }
    }

    fun deleteTask(taskId: String) {
        viewModelScope.launch {
            // Unlike completeTask, this removes the task from the file entirely.
            _taskDataList.value = _taskDataList.value.filter { it.id != taskId }
            writeTasksToFile()
            loadTasksFromFile()
        }
    }

    fun moveTask(taskId: String, newTimeHorizon: TimeHorizon) {
        viewModelScope.launch {
            val updatedList = _taskDataList.value.map { taskData ->
                if (taskData.id == taskId && !taskData.isDeadlineTask) {
                    taskData.copy(timeHorizon = newTimeHorizon.name)
                } else {
                    taskData
                }
            }

            _taskDataList.value = updatedList
            writeTasksToFile()
            loadTasksFromFile()
        }
    }

    /**
     * Update a task's title and time horizon
     */
    fun updateTask(taskId: String, newTitle: String, timeHorizon: TimeHorizon) {
        viewModelScope.launch {
            val updatedList = _taskDataList.value.map { taskData ->
                if (taskData.id == taskId) {
                    taskData.copy(
                        title = newTitle,
                        timeHorizon = timeHorizon.name
                    )
                } else {
                    taskData
                }
            }

            _taskDataList.value = updatedList
            writeTasksToFile()
            loadTasksFromFile()
        }
    }


    /**
     * Check and update deadline task horizons
     * Only runs once per day
     */
    fun checkAndUpdateDeadlineTaskHorizons() {
        viewModelScope.launch {
            // The first resume comes before the start's load; the horizons are checked on the
            // loaded tasks, or the day's check would pass over an empty list.
            startup.join()
            // LocalDate.now() uses the system default time zone, so "once per day" follows the
            // device's local date.
            val today = LocalDate.now()
            val lastUpdateDateStr = prefs.getString(LAST_UPDATE_DATE_KEY, null)

            // The check runs when no date is stored yet, or when today is strictly after the
            // stored date. A second call on the same day does nothing.
            val shouldUpdate = if (lastUpdateDateStr == null) {
                true
            } else {
                val lastUpdateDate = LocalDate.parse(lastUpdateDateStr)
                today.isAfter(lastUpdateDate)
            }

            if (shouldUpdate) {
                updateDeadlineTaskHorizons()
                // updateDeadlineTaskHorizons launches its own coroutine and returns at once, so
                // the date is stored before the recalculation finishes.
                prefs.edit().putString(LAST_UPDATE_DATE_KEY, today.toString()).apply()
            }
        }
    }

    /**
     * Recalculate deadline task time horizons from their do dates
     */
    fun updateDeadlineTaskHorizons() {
        viewModelScope.launch {
            var taskListChanged = false
            val updatedTaskDataList = _taskDataList.value.map { taskData ->
                // Only update deadline tasks
                if (taskData.isDeadlineTask && taskData.doDate != null) {
                    // Calculate new horizon
                    val newHorizon = calculateTimeHorizonFromDate(taskData.doDate)

                    // If horizon changed, update it
                    if (newHorizon.name != taskData.timeHorizon) {
                        taskListChanged = true
                        taskData.copy(timeHorizon = newHorizon.name)
                    } else {
                        taskData
                    }
                } else {
                    taskData
                }
            }

            // The mapped list is assigned even when nothing changed. The file is written and
            // reloaded only if at least one horizon moved.
            _taskDataList.value = updatedTaskDataList
            if (taskListChanged) {
                writeTasksToFile()
                loadTasksFromFile()
            }
        }
    }

    /**
     * All counts read the full in-memory list, so completed tasks are included in the total.
     */
    suspend fun getTotalTaskCount(): Int = _taskDataList.value.size

    suspend fun getCompletedTaskCount(): Int = _taskDataList.value.count { it.isCompleted }

    suspend fun getPendingTaskCount(): Int = _taskDataList.value.count { !it.isCompleted }

    suspend fun getOldestTaskDate(): LocalDateTime? {
        // Tasks without createdAt are ignored. The result is null when no task has one.
        return _taskDataList.value.mapNotNull { it.createdAt }.minOrNull()
    }

    /**
     * Manually trigger a sync from file
     */
    fun syncFromFile() {
        viewModelScope.launch {
            loadTasksFromFile()
        }
    }

    /**
     * Manually trigger a sync to file
     */
    fun syncToFile() {
        viewModelScope.launch {
            writeTasksToFile()
        }
    }

    /**
     * Manually check for external file changes
     */
    fun checkForExternalFileChanges() {
        viewModelScope.launch {
            checkForExternalChanges()
        }
    }

    /**
     * Update the task file path and reload tasks from the new location
     */
    fun updateFilePath(newPath: String) {
        viewModelScope.launch {
            // The new path is saved before the load, and the load reads the path back from
            // settings. An empty path clears both lists.
            settingsRepository.updateTaskFilePath(newPath)
            loadTasksFromFile()
        }
    }

    /**
     * Import tasks from CSV
     * Adds the imported tasks whose IDs are not already present
     */
    suspend fun importTasksFromCsv(tasks: List<TaskData>): Result<Int> {
        return try {
            // Duplicates are checked only against ids already in memory, so imported tasks that
            // share an id with each other are all added.
            val existingIds = _taskDataList.value.map { it.id }.toSet()
            // Filter out duplicates
            val uniqueTasks = tasks.filter { it.id !in existingIds }

            if (uniqueTasks.isEmpty()) {
                // With nothing new to add, this returns 0 without writing or reloading.
                return Result.success(0)
            }

            _taskDataList.value = _taskDataList.value + uniqueTasks
            writeTasksToFile()
            loadTasksFromFile()

            Result.success(uniqueTasks.size)
        } catch (e: Exception) {
            Log.e(TASK_VM_TAG, "Error importing tasks from CSV: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Replace all tasks with a new list
     */
    suspend fun replaceAllTasks(tasks: List<TaskData>): Result<Int> {
        return try {
            // The list is replaced as given, completed tasks included. The returned count is the
            // size of the input list.
            _taskDataList.value = tasks
            writeTasksToFile()
            loadTasksFromFile()
            Result.success(tasks.size)
        } catch (e: Exception) {
            Log.e(TASK_VM_TAG, "Error replacing tasks: ${e.message}", e)
            Result.failure(e)
        }
    }

}
