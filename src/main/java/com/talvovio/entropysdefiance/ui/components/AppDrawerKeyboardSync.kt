package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun syncKeyboardWanted(
    listState: LazyListState,
    showKeyboardOffsetPx: Int,
    hideKeyboardOffsetPx: Int,
    keyboardWanted: MutableState<Boolean>
) {
    // Offsets strictly between the two thresholds leave keyboardWanted unchanged, so small scrolls
    // near one threshold cannot flip it back and forth.
    snapshotFlow { listState.keyboardOffset() }.collect { offset ->
        if (offset <= showKeyboardOffsetPx) {
            keyboardWanted.value = true
        } else if (offset >= hideKeyboardOffsetPx) {
            keyboardWanted.value = false
        }
    }
}

// Once the first item has scrolled out of view, report the largest offset so the keyboard counts as unwanted.
private fun LazyListState.keyboardOffset(): Int {
    return if (firstVisibleItemIndex > 0) Int.MAX_VALUE else firstVisibleItemScrollOffset
}
