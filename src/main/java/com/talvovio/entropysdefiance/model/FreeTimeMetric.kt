package com.talvovio.entropysdefiance.model

// Free time calculation data class
data class FreeTimeMetric(
    val totalHoursRemaining: Double,
    val scheduledHours: Double,
    val freeHours: Double,
    val productiveHoursAvailable: Double
)
