/*
 * Moves keyboard focus to match the wanted flag. When the flag is true it requests focus on the
 * given requester; otherwise it clears focus entirely.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

internal fun applyKeyboardFocus(
    focusRequester: FocusRequester,
    focusManager: FocusManager,
    keyboardWanted: MutableState<Boolean>
) {
    if (keyboardWanted.value) {
        focusRequester.requestFocus()
    } else {
        focusManager.clearFocus()
    }
}
