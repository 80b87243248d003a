package com.talvovio.entropysdefiance.ui.components

/**
 * Private to this file; pages show the horizons diagram only when opted in.
 */
private data class WelcomePage(
    val title: String,
    val body: String,
    val showHorizonsDiagram: Boolean = false,
)
