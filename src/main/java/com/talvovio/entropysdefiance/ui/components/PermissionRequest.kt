/*
 * Shows a centered column that explains a missing permission and offers two ways to act on it. The
 * primary button hands the request to the caller through onRequestPermission. The text button
 * starts the given intent itself from the composition's context, so the caller supplies that
 * intent but is never told of the click.
 */
package com.talvovio.entropysdefiance.ui.components

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Explains a missing permission. The button asks for it; once the system stops asking, the
 * [appSettingsIntent] link opens the app's settings page, where it can still be granted.
 */
@Composable
fun PermissionRequest(
    title: String,
    message: String,
    onRequestPermission: () -> Unit,
    appSettingsIntent: Intent
) {
    // The context comes from the composition so the click handler below can pass appSettingsIntent
    // to startActivity unchanged.
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The message uses onBackground at 70% alpha so it reads as secondary to the title, which
        // is centered in the same way.
        Text(message, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f), textAlign = TextAlign.Center)
        Button(onClick = onRequestPermission) { Text("Grant Permission") }
        TextButton(onClick = { context.startActivity(appSettingsIntent) }) { Text("Open Settings") }
    }
}
