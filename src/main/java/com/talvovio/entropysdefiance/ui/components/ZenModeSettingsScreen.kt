/*
 * Renders the Zen Mode settings screen from an AppSettings snapshot, with a fixed header above a
 * scrollable list of Do Not Disturb switches. The screen holds no state of its own: each switch
 * shows a value read from appSettings, and a tap only calls the matching callback. The caller must
 * therefore pass in updated settings for a change to appear.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvovio.entropysdefiance.model.AppSettings

@Composable
fun ZenModeSettingsScreen(
    appSettings: AppSettings,
    onToggleDndInZenMode: () -> Unit,
    onToggleDndTotalSilence: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
        ) {
            ScreenHeader(
                title = "Zen Mode",
                onBack = onBack
            )

            // weight(1f) gives this column the height left below the header, so only the list
            // scrolls and the header stays put. The padding comes after verticalScroll, so it sits
            // inside the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp)
            ) {
                SettingsSwitchItem(
                    title = "Do Not Disturb",
                    subtitle = "Silence notifications while you focus on a task",
                    checked = appSettings.enableDndInZenMode,
                    onToggle = onToggleDndInZenMode
                )

                // Total Silence is shown only while Do Not Disturb is on. Hiding it leaves
                // dndTotalSilence as it was, so the earlier choice returns when the row reappears.
                if (appSettings.enableDndInZenMode) {
                    SettingsSwitchItem(
                        title = "Total Silence",
                        subtitle = "Also mute alarms and calls",
                        checked = appSettings.dndTotalSilence,
                        onToggle = onToggleDndTotalSilence
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The 0.5 alpha dims this note below the switch rows.
                Text(
                    text = "Your previous Do Not Disturb setting is restored when the session ends. " +
                        "Needs Do Not Disturb access, which is granted in Permissions.",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall
                )

                // Leaves blank space after the note at the end of the scroll.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}
