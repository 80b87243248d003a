/*
 * Builds the shared pieces of the settings pages: a header row, a page frame that scrolls its
 * content under that header, and three kinds of rows. Each row passes its title and subtitle to
 * SettingsText with a weight of 1f, so the text takes whatever width the trailing arrow, switch or
 * value label leaves. None of these hold state; every value and callback comes from the caller.
 */
package com.talvovio.entropysdefiance.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A settings screen's title row with its back arrow. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    // The back arrow comes before the title, and a tap on it calls onBack.
    Row(Modifier.fillMaxWidth().padding(top = 48.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground)
        }
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
    }
}

/** A settings screen as CalendarSettingsScreen lays one out: the header, then a scrolling column. */
@Composable
fun SettingsPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
            ScreenHeader(title = title, onBack = onBack)
            // Only this inner column scrolls, and weight(1f) gives it the height left under the
            // header. That keeps the header fixed while long content scrolls, and the caller's
            // content runs in this column's ColumnScope.
            Column(
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                content = content
            )
        }
    }
}

@Composable
private fun SettingsText(title: String, subtitle: String, modifier: Modifier) {
    // The caller's modifier, a weight in every use here, sizes the whole column. The subtitle at
    // 60% alpha ranks below the title.
    Column(modifier) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.bodyLarge)
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** A row that opens something else when tapped. */
@Composable
fun SettingsActionItem(title: String, subtitle: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the 12dp of vertical padding counts as part of the
    // touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsText(title, subtitle, Modifier.weight(1f))
        // A null content description marks the arrow as decoration; the row's text already names
        // the action.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * A row with a switch. Callers pass either [onToggle] or [onCheckedChange]; a tap on the row or
 * the switch calls it.
 */
@Composable
fun SettingsSwitchItem(
    title: String,
    subtitle: String,
    checked: Boolean,
    onToggle: () -> Unit = {},
    onCheckedChange: (Boolean) -> Unit = { onToggle() }
) {
    // The row click and the Switch both call onCheckedChange, and the row passes the negated
    // value, so with checked false it sends true. When only onToggle is given, the default
    // onCheckedChange ignores that Boolean and calls onToggle, so the caller must flip its own
    // state. When onCheckedChange is passed, onToggle is never called.
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsText(title, subtitle, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A titled slider with the current value's [label] beside the title. */
@Composable
fun SettingsSliderItem(
    title: String,
    subtitle: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    label: String
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SettingsText(title, subtitle, Modifier.weight(1f))
            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        }
        // steps counts the stops between the two ends, not the intervals. With 0f..1f and steps 9,
        // the slider snaps to 11 values spaced 0.1 apart.
        Slider(value = value, onValueChange = onValueChange, valueRange = valueRange, steps = steps)
    }
}
