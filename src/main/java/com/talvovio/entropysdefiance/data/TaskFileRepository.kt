package com.talvovio.entropysdefiance.data

/**
 * Default name of the task list file.
 */
private const val DEFAULT_FILE_NAME = "tasks.json"
/**
 * Log tag for this repository.
 */
private const val TAG = "TaskFileRepository"
