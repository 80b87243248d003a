/*
 * Converts between the Task model and a serializable record that adds four storage-only fields:
 * autoId, createdAt, isCompleted and daysNeeded. fromTask copies the Task fields and takes those
 * four extras as arguments. toTask rebuilds a Task without them, so a round trip through Task
 * drops them unless the caller keeps the TaskData. The time horizon is stored as its enum name
 * string.
 */
package com.talvovio.entropysdefiance.data

import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** DTO for serializing a Task together with its metadata. */
@Serializable
data class TaskData(
    val id: String,
    val title: String,
    val timeHorizon: String,       // stored as enum name
    val autoId: Long? = null,
    @Serializable(with = LocalDateTimeSerializer::class)
    val createdAt: LocalDateTime? = null,
    val isCompleted: Boolean = false,
    val isDeadlineTask: Boolean = false,
    @Serializable(with = LocalDateSerializer::class)
    val deadline: LocalDate? = null,
    val daysNeeded: Int? = null,
    @Serializable(with = LocalDateSerializer::class)
    val doDate: LocalDate? = null
) {
    /**
     * TimeHorizon.valueOf is case-sensitive and throws IllegalArgumentException when the stored
     * string matches no constant.
     */
    fun toTask(): Task = Task(
        id = id,
        title = title,
        timeHorizon = TimeHorizon.valueOf(timeHorizon),
        isDeadlineTask = isDeadlineTask,
        deadline = deadline,
        doDate = doDate
    )

    companion object {
        // The time horizon is written with .name, so toTask's valueOf reads it back exactly.
        fun fromTask(
            task: Task,
            autoId: Long?,
            createdAt: LocalDateTime?,
            isCompleted: Boolean,
            daysNeeded: Int?
        ): TaskData = TaskData(
            id = task.id,
            title = task.title,
            timeHorizon = task.timeHorizon.name,
            autoId = autoId,
            createdAt = createdAt,
            isCompleted = isCompleted,
            isDeadlineTask = task.isDeadlineTask,
            deadline = task.deadline,
            daysNeeded = daysNeeded,
            doDate = task.doDate
        )
    }
}
