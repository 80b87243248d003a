package com.talvovio.entropysdefiance.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Adds a new deadline task with the given deadline date and days needed.
 * Calculates start date (deadline - days needed) and time horizon based on actual days a task takes.
 */
fun TaskViewModel.addDeadlineTask(deadline: java.time.LocalDate, daysNeeded: Int, title: String) {
    viewModelScope.launch {
        // A deadline with daysNeeded 5 gives a start five days earlier; a negative daysNeeded puts
        // the start after the deadline.
        val startDate = deadline.minusDays(daysNeeded.toLong())
        val calculatedHorizon = com.talvovio.entropysdefiance.utils.calculateTimeHorizonFromDate(startDate)
        // Tasks with no autoId count as 0, and an empty list gives 0, so the first task gets id 1.
        val maxId = _taskDataList.value.maxOfOrNull { it.autoId ?: 0L } ?: 0L
        val newId = maxId + 1

        val newTask = com.talvovio.entropysdefiance.data.TaskData(
            id = java.util.UUID.randomUUID().toString(),
            title = title,
            timeHorizon = calculatedHorizon.name,
            autoId = newId,
            createdAt = java.time.LocalDateTime.now(),
            isZenModeTask = false,
            isDeadlineTask = true,
            deadline = deadline,
            daysNeeded = daysNeeded,
            startDate = startDate
        )
        val currentList = _taskDataList.value
        _taskDataList.value = currentList + newTask
        writeTasksToFile()
        loadTasksFromFile()
    }
}
