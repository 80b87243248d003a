/*
 * Maps three tap gestures to launcher actions, each gated by state that is read when the gesture
 * fires. A double tap opens the dialer only if the current settings allow it. A long press opens
 * settings unless alignment is active. A single tap only collapses an expanded FAB.
 */
package com.talvovio.entropysdefiance

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.talvovio.entropysdefiance.model.AppSettings
import com.talvovio.entropysdefiance.viewmodel.LauncherViewModel
import com.talvovio.entropysdefiance.viewmodel.SettingsViewModel

internal suspend fun PointerInputScope.dialerAndSettingsTaps(launcherViewModel: LauncherViewModel, appSettings: State<AppSettings>, settingsViewModel: SettingsViewModel, isAlignmentActive: State<Boolean>, isFabExpanded: MutableState<Boolean>) {
    // Because onDoubleTap is supplied, a single tap waits out the double-tap timeout before onTap
    // runs.
    detectTapGestures(
        onDoubleTap = {
            val settings = appSettings.value
            if (settings.enableDoubleTapForDialer) {
                launcherViewModel.launchDialerApp()
            }
        },
        onLongPress = {
            if (!isAlignmentActive.value) {
                settingsViewModel.showSettingsDialog()
            }
        },
        onTap = { if (isFabExpanded.value) isFabExpanded.value = false }
    )
}
