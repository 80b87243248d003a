/*
 * Serializable root of the tasks file, holding a format version and its task list.
 */
package com.talvovio.entropysdefiance.data

import kotlinx.serialization.Serializable

/**
 * Defaults let input that omits either field still decode.
 */
@Serializable
data class TasksFileJson(
    val version: Int = 1,
    val tasks: List<TaskData> = emptyList()
)
