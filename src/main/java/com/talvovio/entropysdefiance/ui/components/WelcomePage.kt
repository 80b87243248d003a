package com.talvovio.entropysdefiance.ui.components

/**
 * Shared with WelcomeScreen; pages show the horizons diagram only when opted in.
 */
internal data class WelcomePage(
    val title: String,
    val body: String,
    val showHorizonsDiagram: Boolean = false,
)
