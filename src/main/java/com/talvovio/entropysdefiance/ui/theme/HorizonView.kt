package com.talvovio.entropysdefiance.ui.theme

import com.talvovio.entropysdefiance.model.TimeHorizon

/**
 * A time horizon as shown on screen, plus [isPeek] (a drag in progress).
 * Transitions between peek views crossfade quickly; a settled landing uses a
 * slight rise-in.
 */
data class HorizonView(
    val horizon: TimeHorizon,
    val isPeek: Boolean,
)
