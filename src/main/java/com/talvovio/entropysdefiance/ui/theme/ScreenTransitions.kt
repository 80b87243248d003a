package com.talvovio.entropysdefiance.ui.theme

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically

/**
 * Stack maps to itself. The zooms swap, so leaving a zoom screen plays its entry backwards.
 */
private fun reversed(motion: ScreenMotion): ScreenMotion =
    when (motion) {
        ScreenMotion.Stack -> ScreenMotion.Stack
        ScreenMotion.Inward -> ScreenMotion.Outward
        ScreenMotion.Outward -> ScreenMotion.Inward
    }

/**
 * The app's screen transition: depth-directed slide-and-fade — deeper
 * screens rise over the list, going back sinks home — with zoom transitions
 * for screens that declare one. The target's [ScreenMotion] wins; otherwise
 * the source's motion is played in reverse, so forward and back feel like
 * opposite ends of the same motion.
 */
fun screenTransition(from: AppScreen, to: AppScreen): ContentTransform {
    // ZenMode to Home takes Outward: Home is Stack, so ZenMode's Inward is reversed.
    val motion = when {
        to.motion != ScreenMotion.Stack -> to.motion
        from.motion != ScreenMotion.Stack -> reversed(from.motion)
        else -> ScreenMotion.Stack
    }
    return when (motion) {
        ScreenMotion.Stack -> {
            // At a 1000 px height going deeper, the new screen rises from 60 px below while the
            // old drifts up 30 px. Going back, both move down.
            val direction = if (to.depth < from.depth) -1 else 1
            (fadeIn(Motion.standard(), initialAlpha = 0f) +
                slideInVertically(Motion.standard()) { full -> (direction * full * Motion.SlideFraction).toInt() }) togetherWith
                (fadeOut(Motion.standard(), targetAlpha = 0f) +
                    slideOutVertically(Motion.standard()) { full -> (-direction * full * Motion.SlideFraction * 0.5f).toInt() })
        }

        // The incoming screen grows from 92% while the outgoing swells to 108%.
        ScreenMotion.Inward ->
            (fadeIn(Motion.standard(), initialAlpha = 0f) + scaleIn(Motion.standard(), initialScale = 0.92f)) togetherWith
                (fadeOut(Motion.standard(), targetAlpha = 0f) + scaleOut(Motion.standard(), targetScale = 1.08f))

        // Mirror of Inward: the incoming screen shrinks from 108% and the outgoing to 92%.
        ScreenMotion.Outward ->
            (fadeIn(Motion.standard(), initialAlpha = 0f) + scaleIn(Motion.standard(), initialScale = 1.08f)) togetherWith
                (fadeOut(Motion.standard(), targetAlpha = 0f) + scaleOut(Motion.standard(), targetScale = 0.92f))
    }
}

/**
 * Motion between time horizons: peek views crossfade quickly in place; a
 * settled landing fades the old view out, then the destination fades in
 * while rising gently.
 */
fun horizonTransition(from: HorizonView, to: HorizonView): ContentTransform =
    when {
        // Peek involved: a plain in-place crossfade
        from.isPeek || to.isPeek ->
            fadeIn(Motion.quick(), initialAlpha = 0f) togetherWith
                fadeOut(Motion.quick(), targetAlpha = 0f)
        // Settled landing: fade out first, then the destination rises in
        else ->
            (fadeIn(tween(364, 196, Motion.easing), initialAlpha = 0f) +
                slideInVertically(tween(364, 196, Motion.easing)) { full -> (full * Motion.EmphasisSlideFraction).toInt() }) togetherWith
                // The fade-in waits out this 196 ms fade-out, so the two never overlap. The
                // landing takes 196 + 364 = 560 ms and rises from 120 px below at a 1000 px
                // height.
                fadeOut(tween(196, easing = Motion.easing), targetAlpha = 0f)
    }
