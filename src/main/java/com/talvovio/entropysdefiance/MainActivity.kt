package com.talvovio.entropysdefiance

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.talvovio.entropysdefiance.model.AppSettings
import com.talvovio.entropysdefiance.ui.theme.EntropysDefianceTheme
import com.talvovio.entropysdefiance.ui.theme.resolveColorPalette
import com.talvovio.entropysdefiance.viewmodel.CalendarViewModel
import com.talvovio.entropysdefiance.viewmodel.LauncherViewModel
import com.talvovio.entropysdefiance.viewmodel.SettingsViewModel
import com.talvovio.entropysdefiance.viewmodel.TaskViewModel
import com.talvovio.entropysdefiance.viewmodel.TutorialViewModel
import com.talvovio.entropysdefiance.viewmodel.ZenModeViewModel

/**
 * The whole UI is composed here, and every ViewModel is scoped to this activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Draw behind the system bars, keep them visible with light icons
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.show(WindowInsetsCompat.Type.systemBars())
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = false
        // One shared factory serves every viewModel() call. Each type still gets a single instance
        // per activity ViewModelStore, kept across recomposition and configuration changes.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        setContent {
            val context = androidx.compose.ui.platform.LocalContext.current
            // Settings ViewModel - loaded once at app root
            val settingsVm: SettingsViewModel = viewModel(factory = factory)
            // Until the first settings value is emitted, defaults are used, so the first frame
            // draws with the default AppSettings theme and can switch once the stored settings
            // arrive.
            val settings by settingsVm.settings.collectAsState(initial = AppSettings())
            // Resolve the active color palette, recomputed only when the theme changes
            val colorScheme = androidx.compose.runtime.remember(settings.colorTheme) {
                resolveColorPalette(settings.colorTheme, context)
            }
            EntropysDefianceTheme(colorScheme = colorScheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val taskViewModel: TaskViewModel = viewModel(factory = factory)
                    val launcherViewModel: LauncherViewModel = viewModel(factory = factory)
                    val calendarViewModel: CalendarViewModel = viewModel(factory = factory)
                    val zenModeViewModel: ZenModeViewModel = viewModel(factory = factory)
                    val tutorialViewModel: TutorialViewModel = viewModel(factory = factory)
                    // Hand the TaskViewModel to the ZenModeViewModel
                    androidx.compose.runtime.LaunchedEffect(Unit) {
                        zenModeViewModel.setTaskViewModel(taskViewModel)
                    }
                    // Reuse the SettingsViewModel created above for the theme
                    TaskApp(taskViewModel, launcherViewModel, calendarViewModel, settingsVm, factory, zenModeViewModel, tutorialViewModel)
                }
            }
        }
    }
}
