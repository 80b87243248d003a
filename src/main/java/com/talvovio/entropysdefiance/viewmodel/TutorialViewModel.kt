/*
 * Decides whether the welcome tutorial is shown. It starts hidden and turns visible once settings
 * report that the tutorial has not been completed. Dismissing the tutorial hides it and saves its
 * completion to settings. startTutorial shows it again without changing that saved setting.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talvovio.entropysdefiance.EntropysDefianceApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TutorialViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The cast requires the Application to be an EntropysDefianceApplication.
     */
    private val settingsRepository = (application as EntropysDefianceApplication).settingsRepository

    private val _isWelcomeVisible = MutableStateFlow(false)
    val isWelcomeVisible: StateFlow<Boolean> = _isWelcomeVisible.asStateFlow()

    init {
        // Check if tutorial has been completed
        viewModelScope.launch {
            // Only the first emitted settings value is read. A later change to tutorialCompleted
            // does not update the flag.
            val settings = settingsRepository.settingsFlow.first()
            if (!settings.tutorialCompleted) {
                _isWelcomeVisible.value = true
            }
        }
    }

    fun startTutorial() {
        _isWelcomeVisible.value = true
    }

    fun dismissTutorial() {
        // The flag is cleared at once. The completion setting is saved afterward in a coroutine.
        _isWelcomeVisible.value = false
        viewModelScope.launch {
            settingsRepository.updateTutorialCompleted(true)
        }
    }
}
