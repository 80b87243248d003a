package com.talvovio.entropysdefiance.ui.components

/**
 * Continuous transforms driven by the drawer's vertical progress in `[0, 1]`
 * (0 = home, 1 = full drawer). Purely kinematic: both layers translate linearly
 * with the same progress.
 *
 * The gap between the home pane and the drawer is
 * `progress × height × (DRAWER_TRAVEL − HOME_TRAVEL)`, so 1.0 − 0.75 = 0.25 opens
 * 25 px of exposed backdrop per 100 px of travel.
 *
 *   - drawer: enters from the bottom edge, `(1 − p) · h · DRAWER_TRAVEL`, fading in
 *     between p = 0.3 and p = 0.6 (see [drawerAlpha]).
 *   - home: exits the TOP edge, `−p · h · HOME_TRAVEL`, fully faded by p = 0.5.
 */
object DrawerTransition {

    /** The drawer's travel: `progress = 1` is one full pane-height of drawer travel. */
    private const val DRAWER_TRAVEL: Float = 1.0f

    /** Home exit travel: at `progress = 1` home has moved up `h × HOME_TRAVEL`. */
    private const val HOME_TRAVEL: Float = 0.75f

    /** y translation of the home pane: `−p × h × HOME_TRAVEL`, with progress clamped to [0, 1]. */
    fun homeTranslationY(progress: Float, height: Float): Float =
        -progress.coerceIn(0f, 1f) * height * HOME_TRAVEL

    /** Home fades out linearly over the first half of progress. */
    fun homeAlpha(progress: Float): Float =
        (1f - progress * 2f).coerceIn(0f, 1f)

    /** Drawer entry: `(1 − p) × h × DRAWER_TRAVEL`, with progress clamped to [0, 1]. */
    fun drawerTranslationY(progress: Float, height: Float): Float =
        (1f - progress.coerceIn(0f, 1f)) * height * DRAWER_TRAVEL

    /** Drawer fades in between progress 0.3 and 0.6. */
    fun drawerAlpha(progress: Float): Float =
        ((progress - 0.3f) / 0.3f).coerceIn(0f, 1f)

}
