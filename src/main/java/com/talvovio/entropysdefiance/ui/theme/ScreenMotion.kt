package com.talvovio.entropysdefiance.ui.theme

/**
 * How a full-screen transition moves. Stack is the depth-directed slide;
 * Inward and Outward animate scale under a crossfade, in opposite directions.
 */
enum class ScreenMotion { Stack, Inward, Outward }
