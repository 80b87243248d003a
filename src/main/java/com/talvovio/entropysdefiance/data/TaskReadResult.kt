package com.talvovio.entropysdefiance.data

/**
 * Outcome of reading the persisted task list: either [Success] carrying
 * the parsed [TaskData] entries, or [Failure].
 */
sealed interface TaskReadResult {
    /** A successful read, carrying the parsed list. */
    data class Success(val tasks: List<TaskData>) : TaskReadResult

    /** The tasks could not be read. */
    object Failure : TaskReadResult
}
