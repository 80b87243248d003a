package com.talvovio.entropysdefiance.viewmodel

/**
 * Polling interval, in milliseconds
 */
private const val POLLING_INTERVAL_MS = 2000L

/**
 * Being private, this tag is visible only within this file.
 */
private const val TASK_VM_TAG = "TaskViewModel"
