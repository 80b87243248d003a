package com.talvovio.entropysdefiance.ui.theme

/**
 * Every full-screen destination in the app, assigned a [depth] that makes
 * transitions directional — deeper screens slide up over the list; backing
 * out slides back down.
 */
enum class AppScreen(
    val depth: Int,
    val motion: ScreenMotion = ScreenMotion.Stack,
) {
    Home(0),
    AddTask(1),
    /**
     * Equal depths count as forward.
     */
    ZenDurationDialog(1),
    Settings(1),
    CalendarSettings(2),
    AppearanceSettings(2),
    FreeTimeSettings(2),
    FileSyncSettings(2),
    PermissionsSettings(2),
    HiddenAppsSettings(2),
    ZenModeSettings(2),
    BackupSettings(2),
    Statistics(2),
    CalendarSelection(3),
    CalculationCalendarSelection(3),
    ColorPaletteSelection(3),
    /**
     * Depth 0 matters only under Stack motion; these declare a zoom, which takes over the
     * transition whichever side of it they are on.
     */
    ZenMode(0, ScreenMotion.Inward),
    Alignment(0, ScreenMotion.Outward),
}
