/*
 * Tracks a stepwise walk through TimeHorizon values as two observable flows. startAlignment marks
 * the walk active and resets it to ThisLife. Each moveToNextHorizon call then steps to the entry
 * with the next lower ordinal. cancelAlignment only clears the active flag and leaves the horizon
 * where it was.
 */
package com.talvovio.entropysdefiance.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.talvovio.entropysdefiance.model.TimeHorizon

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AlignmentViewModel(application: Application) : AndroidViewModel(application) {
    private val _isAlignmentActive = MutableStateFlow(false)
    val isAlignmentActive: StateFlow<Boolean> = _isAlignmentActive.asStateFlow()

    private val _currentAlignmentHorizon = MutableStateFlow(TimeHorizon.ThisLife)
    val currentAlignmentHorizon: StateFlow<TimeHorizon> = _currentAlignmentHorizon.asStateFlow()

    fun startAlignment() {
        _isAlignmentActive.value = true
        _currentAlignmentHorizon.value = TimeHorizon.ThisLife
    }

    fun moveToNextHorizon(): Boolean {
        val currentOrdinal = _currentAlignmentHorizon.value.ordinal
        // At ordinal 0 there is no earlier entry, so the walk ends inactive and the horizon is
        // left unchanged; from ordinal 2 it moves to entries[1] and returns true.
        if (currentOrdinal == 0) {
            _isAlignmentActive.value = false
            return false
        }
        val nextHorizon = TimeHorizon.entries[currentOrdinal - 1]
        _currentAlignmentHorizon.value = nextHorizon
        return true
    }

    fun cancelAlignment() {
        _isAlignmentActive.value = false
    }
}
