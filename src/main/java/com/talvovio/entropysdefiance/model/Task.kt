package com.talvovio.entropysdefiance.model

import java.time.LocalDate

// Simple task model
data class Task(
    val id: String,
    val title: String,
    val timeHorizon: TimeHorizon,
    val isDeadlineTask: Boolean = false,
    val deadline: LocalDate? = null,
    val doDate: LocalDate? = null
)
