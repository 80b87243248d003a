package com.talvovio.entropysdefiance

import android.app.Application
import android.util.Log
import com.talvovio.entropysdefiance.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application class for Entropy's Defiance.
 * Initializes repositories and components used throughout the app.
 */
class EntropysDefianceApplication : Application() {
    // Create an application scope that lives as long as the application
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Initialize the settings repository lazily
    val settingsRepository by lazy {
        // lazy is synchronized by default, so concurrent first accesses still build one
        // repository.
        SettingsRepository(applicationContext)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("Application", "Initializing EntropysDefianceApplication")

        // Ensure SettingsRepository is initialized properly
        applicationScope.launch {
            // Runs on Dispatchers.Default, so the first repository access happens off the main
            // thread. The final onCreate log may print before this one.
            Log.d("Application", "Initializing SettingsRepository")
            settingsRepository.dumpDataStoreContents() // Force initialization
        }

        Log.d("Application", "EntropysDefianceApplication initialized")
    }
}
