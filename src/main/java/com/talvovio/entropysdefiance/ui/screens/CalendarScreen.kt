/*
 * Shows a calendar agenda screen driven by CalendarViewModel. It collects the model's event list
 * and loading flag as Compose state, reads the model's permission flag, and shows one of three
 * views. On first composition it calls initialize on the model. Asking for READ_CALENDAR hands the
 * result to updatePermissionState, and a denial also raises a snackbar.
 */
package com.talvovio.entropysdefiance.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talvovio.entropysdefiance.model.CalendarEvent
import com.talvovio.entropysdefiance.ui.components.CalendarAgendaWidget
import com.talvovio.entropysdefiance.ui.components.PermissionRequest
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import kotlinx.coroutines.launch

@Composable
fun CalendarScreen(
    onEventClick: (CalendarEvent) -> Unit = {},
    model: CalendarViewModel = viewModel()
) {
    val events by model.events.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    // Unlike the two lines above, this flag is read straight from the model through a property
    // delegate rather than by collecting a flow.
    val hasCalendarPermission by model.hasCalendarPermission
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        model.updatePermissionState()
        if (!isGranted) {
            // showSnackbar is a suspend call, so it runs in the remembered coroutine scope instead
            // of directly in the result callback.
            scope.launch {
                snackbarHostState.showSnackbar("Calendar permission is required to show events")
            }
        }
    }

    // With Unit as the key, initialize runs once when the screen enters composition and not again
    // on recomposition.
    LaunchedEffect(Unit) {
        model.initialize()
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Branch order matters: a missing permission is checked before loading, so the spinner
            // and the agenda appear only once permission is held.
            when {
                !hasCalendarPermission -> {
                    PermissionRequest(
                        title = "Calendar Permission Required",
                        message = "We need access to your calendar to display upcoming events.",
                        onRequestPermission = {
                            launcher.launch(Manifest.permission.READ_CALENDAR)
                        },
                        model.getAppSettingsIntent()
                    )
                }
                isLoading -> {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
                else -> {
                    CalendarAgendaWidget(events = events, onEventClick = onEventClick)
                }
            }
        }
    }
}
