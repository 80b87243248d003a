package com.talvovio.entropysdefiance.viewmodel

/**
 * Log tag for this file. Being private, it cannot clash with TAG constants in other files of the
 * package.
 */
private const val TAG = "SettingsViewModel"
