/*
 * Renders the appearance settings page as a full-screen surface with a fixed header above a
 * scrollable column. The column holds one action row that shows the current color theme and passes
 * taps to the caller. No state is kept here, so navigation depends entirely on the two callbacks.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvovio.entropysdefiance.model.AppSettings

/**
 * Appearance-category screen: Color Theme. The theme picker opens via [onColorPaletteClick];
 * [onBack] leaves the screen.
 */
@Composable
fun AppearanceSettingsScreen(
    appSettings: AppSettings,
    onBack: () -> Unit,
    onColorPaletteClick: () -> Unit,
    modifier: Modifier = Modifier

) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            ScreenHeader(title = "Appearance", onBack = onBack)

            // weight(1f) gives this column only the height left under the header, so the header
            // stays in place and only the rows scroll inside that bounded viewport.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
                SettingsActionItem(
                    title = "Color Theme",
                    subtitle = "Current theme: ${appSettings.colorTheme}",
                    onClick = onColorPaletteClick
                )
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}
