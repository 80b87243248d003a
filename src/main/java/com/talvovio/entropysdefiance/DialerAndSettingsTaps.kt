package com.talvovio.entropysdefiance

import androidx.compose.foundation.gestures.detectTapGestures
import com.talvovio.entropysdefiance.model.AppSettings

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.dialerAndSettingsTaps(launcherViewModel: com.talvovio.entropysdefiance.viewmodel.LauncherViewModel, appSettings: androidx.compose.runtime.State<AppSettings>, settingsViewModel: com.talvovio.entropysdefiance.viewmodel.SettingsViewModel, isAlignmentActive: androidx.compose.runtime.State<Boolean>, isFabExpanded: androidx.compose.runtime.MutableState<Boolean>) {
    // Settings are read at tap time, so toggling the dialer option takes effect without restarting
    // this pointer input.
    detectTapGestures(
        onDoubleTap = {
            val settings = appSettings.value
            if (settings.enableDoubleTapForDialer) {
                launcherViewModel.launchDialerApp()
            }
        },
        onLongPress = {
            if (!isAlignmentActive.value) {
                // Ignored while alignment is active, so that long press never opens settings.
                settingsViewModel.showSettingsDialog()
            }
        },
        onTap = { if (isFabExpanded.value) isFabExpanded.value = false }
    )
}
