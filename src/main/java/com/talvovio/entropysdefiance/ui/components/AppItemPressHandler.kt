package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** No-op press handler for app items. */
internal val appItemPressHandler: suspend PressGestureScope.(Offset) -> Unit = {}
