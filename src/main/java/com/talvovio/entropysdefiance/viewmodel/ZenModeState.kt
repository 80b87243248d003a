package com.talvovio.entropysdefiance.viewmodel

import com.talvovio.entropysdefiance.model.Task
import java.time.LocalDateTime

/**
 * State of Zen Mode
 */
data class ZenModeState(
    val isActive: Boolean = false,
    val currentTask: Task? = null,
    val startTime: LocalDateTime? = null
)
