package com.talvovio.entropysdefiance.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * One motion vocabulary for the whole app. Screen transitions and swipe
 * peeks compose from these values so the app moves on a shared curve.
 */
object Motion {
    /** Slide/settle traversal */
    const val StandardMillis = 260

    /** Deliberate transitions */
    const val EmphasisMillis = 560

    /** Opacity-change timing */
    const val QuickMillis = 120

    /** Fraction of the full height a stack transition slides by */
    const val SlideFraction = 0.06f

    /** Fraction of the full height an emphasized landing rises by */
    const val EmphasisSlideFraction = 0.12f

    /** Fraction of full duration allotted to a transition's fade-out phase */
    const val FadeThroughOutFraction = 0.35f

    /** Shared emphasized-decelerate curve */
    val easing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Critically damped settle spring for on-release glides */
    val settle = spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 900f)

    /**
     * Generic in T, so one timing drives Float fades and IntOffset slides alike. Each call builds
     * a new tween.
     */
    fun <T> quick(): FiniteAnimationSpec<T> = tween(QuickMillis, easing = easing)

    /**
     * All three share easing, so only duration separates them: 120, 260 and 560 ms.
     */
    fun <T> standard(): FiniteAnimationSpec<T> = tween(StandardMillis, easing = easing)

    /**
     * A fade-through splits this 560 ms at FadeThroughOutFraction: 196 ms out, then 364 ms in.
     */
    fun <T> emphasis(): FiniteAnimationSpec<T> = tween(EmphasisMillis, easing = easing)
}
