/*
 * Shows a first-launch introduction as a swipeable series of panels built from the fixed
 * welcomePages list, then hands control back through a single onComplete callback. WelcomeScreen
 * owns the pager state and uses it in three places: it fades each panel by scroll distance, it
 * hides the Skip button and the dots on the final index, and it tells PageDots which dot to
 * highlight. PaintSystemBarsBlack runs as a disposable effect for as long as the screen is
 * composed, turning the window and system bars black and putting the saved bar settings back when
 * it leaves. WelcomePageContent lays out one panel, adding ConcentricHorizonsDiagram only when its
 * page asks for it and a Continue button only on the last panel.
 */
package com.talvovio.entropysdefiance.ui.components

import android.app.Activity
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.abs

/**
 * The order of this list is the order of the panels, and its size sets the page count and the last
 * index. Adding or removing entries therefore moves the Continue button and changes where Skip and
 * the dots disappear. Only the second entry turns on the horizons diagram.
 */
private val welcomePages = listOf(
    WelcomePage(
        "Entropy's Defiance",
        "A launcher for the finite hours of your life."
    ),
    WelcomePage(
        "Five horizons",
        "Today. This Week. This Month. This Year. This Life.\nEvery task lives at one of these scales.",
        showHorizonsDiagram = true
    ),
    WelcomePage(
        "Move with a swipe",
        "Swipe a task left or right to carry it across horizons — pull it into today, or let it drift toward this life."
    ),
    WelcomePage(
        "Top-down",
        "Long-press the horizon title to align — from life, down through the year, the month, the week, into today. The smaller scales serve the larger ones."
    ),
    WelcomePage(
        "Peek ahead",
        "Press and hold the + button to peek into the next horizon — glimpse what's coming without leaving where you are."
    ),
    WelcomePage(
        "One task at a time",
        "Long-press a task to enter Zen Mode. One task, no drawer, no calendar. The only way out is to mark it done."
    ),
    WelcomePage(
        "Honest hours",
        "The bar shows time left in the horizon. The number below shows hours actually available — your calendar deducted, your productivity ratio applied."
    ),
    WelcomePage(
        "By gesture",
        "Swipe up for your apps, then type to find one. Double-tap to dial. Long-press the home screen for settings."
    ),
    WelcomePage(
        "Yours to keep",
        "Tasks are plain text in a folder you choose. Sync it with Syncthing, or edit from a laptop. No account, no cloud, no lock-in."
    ),
    WelcomePage(
        "Begin",
        "Your time is finite.\nSpend it on what matters."
    )
)

/**
 * First-launch introduction: a horizontal pager of short panels on a black background, with the
 * system bars painted black while it is shown. [onComplete] is called when the user skips or
 * presses the button on the last page.
 */
@Composable
fun WelcomeScreen(
    accentColor: Color,
    onComplete: () -> Unit
) {
    // remember keeps the same list reference across recompositions, so the pageCount lambda below
    // and every pages.size check read one consistent size.
    val pages = remember { welcomePages }
    val pagerState = rememberPagerState(pageCount = { pages.size })

    // Called before the Surface is composed, so the window turns black while the screen is shown
    // and is restored when WelcomeScreen leaves composition.
    PaintSystemBarsBlack()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                // Each panel fades out in proportion to its distance from the current scroll position.
                val pageOffset = abs(pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
                    .coerceIn(0f, 1f)
                // Worked example: with currentPage 3 and offset fraction 0.25, page 4 gets abs(3 -
                // 4 + 0.25) = 0.75, so alpha is 0.25. The settled current page has offset 0 and
                // alpha 1. Any page more than one page away is clamped to 1 and drawn fully
                // transparent.
                val alpha = 1f - pageOffset

                // isLast is true only for index pages.size - 1, so the Continue button appears on
                // the final panel alone.
                WelcomePageContent(
                    page = pages[page],
                    alpha = alpha,
                    accentColor = accentColor,
                    isLast = page == pages.size - 1,
                    onComplete = onComplete
                )
            }

            // Skip — sets completion regardless of where the user is in the pager.
            AnimatedVisibility(
                visible = pagerState.currentPage < pages.size - 1,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 32.dp, end = 12.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Skip calls the same onComplete as Continue, so finishing early and finishing
                // normally are handled the same way by the caller.
                TextButton(onClick = onComplete) {
                    Text(
                        text = "Skip",
                        color = Color.White.copy(alpha = 0.55f),
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.W400
                    )
                }
            }

            // Page indicator — small dots at the bottom, hidden on the final page where the
            // continue button takes their place.
            AnimatedVisibility(
                visible = pagerState.currentPage < pages.size - 1,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 56.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The dot count covers every page, including the last one, even though the row is
                // hidden while that page is current.
                PageDots(
                    count = pages.size,
                    currentPage = pagerState.currentPage,
                    accentColor = accentColor
                )
            }
        }
    }
}

/**
 * Paints the decor view, window background and system bars black while shown, and on leave
 * clears the backgrounds and restores the previous bar colours and light/dark appearance.
 */
@Composable
private fun PaintSystemBarsBlack() {
    val view = LocalView.current
    DisposableEffect(view) {
        // If the view's context is not an Activity, window is null and the safe calls below make
        // the whole effect do nothing, including the restore in onDispose.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        val decorView = window?.decorView
        // The previous colours and light-appearance flags are read before anything is painted, so
        // onDispose can put back what was there before. Without this capture, the restore would
        // only see black.
        val prevStatusBarColor = window?.statusBarColor
        val prevNavBarColor = window?.navigationBarColor
        val prevStatusLight = controller?.isAppearanceLightStatusBars
        val prevNavLight = controller?.isAppearanceLightNavigationBars

        // The decor view and the window background are painted black as well as the bars, so no
        // lighter background can show around or behind the pages.
        decorView?.setBackgroundColor(AndroidColor.BLACK)
        window?.setBackgroundDrawable(ColorDrawable(AndroidColor.BLACK))
        window?.statusBarColor = AndroidColor.BLACK
        window?.navigationBarColor = AndroidColor.BLACK
        @Suppress("DEPRECATION")
        controller?.isAppearanceLightStatusBars = false
        @Suppress("DEPRECATION")
        controller?.isAppearanceLightNavigationBars = false
        // Force the system bars visible so they show as black bands above and below the pages.
        controller?.show(WindowInsetsCompat.Type.systemBars())

        // The two backgrounds are reset to transparent rather than to earlier values, because
        // those were never captured. Bar colours and light flags are restored only when a value
        // was captured, so a missing window or controller leaves them untouched.
        onDispose {
            decorView?.setBackgroundColor(AndroidColor.TRANSPARENT)
            window?.setBackgroundDrawable(ColorDrawable(AndroidColor.TRANSPARENT))
            prevStatusBarColor?.let { window?.statusBarColor = it }
            prevNavBarColor?.let { window?.navigationBarColor = it }
            @Suppress("DEPRECATION")
            prevStatusLight?.let { controller?.isAppearanceLightStatusBars = it }
            @Suppress("DEPRECATION")
            prevNavLight?.let { controller?.isAppearanceLightNavigationBars = it }
        }
    }
}

@Composable
private fun WelcomePageContent(
    page: WelcomePage,
    alpha: Float,
    accentColor: Color,
    isLast: Boolean,
    onComplete: () -> Unit
) {
    // The alpha modifier wraps the whole column, so the diagram, both texts and the Continue
    // button fade together as one panel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp)
            .alpha(alpha),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The diagram and its 56dp gap are shown only on pages whose showHorizonsDiagram is set,
        // so the other panels keep the title at their vertical centre.
        if (page.showHorizonsDiagram) {
            ConcentricHorizonsDiagram(accentColor = accentColor)
            Spacer(modifier = Modifier.height(56.dp))
        }

        Text(
            text = page.title,
            color = Color.White,
            fontWeight = FontWeight.W100,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 38.sp,
                letterSpacing = (-0.5).sp,
                lineHeight = 46.sp
            )
        )

        Spacer(modifier = Modifier.height(28.dp))

        Text(
            text = page.body,
            color = Color.White.copy(alpha = 0.72f),
            fontWeight = FontWeight.W400,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge.copy(
                fontSize = 17.sp,
                lineHeight = 28.sp
            )
        )

        // The 64dp spacer belongs to the same branch as the button, so panels that are not last
        // end right after their body text.
        if (isLast) {
            Spacer(modifier = Modifier.height(64.dp))
            Button(
                onClick = onComplete,
                modifier = Modifier
                    .height(56.dp)
                    .widthIn(min = 200.dp),
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    contentColor = Color.White
                )
            ) {
                Text(
                    text = "Continue",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.W400
                )
            }
        }
    }
}

/**
 * Four concentric rings around a pulsing accent-coloured dot — a glyph for the five horizons.
 * The rings are drawn as thin strokes; only the centre dot pulses.
 */
@Composable
private fun ConcentricHorizonsDiagram(accentColor: Color) {
    // The transition runs for as long as the diagram is composed. Pulse eases from 0.88 to 1.05
    // over 2400 ms and then reverses, so each full breath takes 4800 ms.
    val transition = rememberInfiniteTransition(label = "horizonPulse")
    val pulse by transition.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // With the fixed 200dp size, maxRadius is 100dp. The centre dot's radius is 13dp times pulse,
    // which swings between about 11.4dp and 13.65dp.
    Canvas(modifier = Modifier.size(200.dp)) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Using the smaller dimension keeps every ring inside the canvas even if it were not
        // square.
        val maxRadius = size.minDimension / 2f
        val strokeWidth = 1.4.dp.toPx()

        // Outermost → innermost; each ring a touch more opaque toward the centre.
        val radii = listOf(1.00f, 0.78f, 0.58f, 0.40f)
        // For a 200dp canvas the rings fall at 100, 78, 58 and 40dp. Alpha rises by 0.10 per
        // index, from 0.20 on the outermost ring to 0.50 on the innermost.
        radii.forEachIndexed { index, factor ->
            drawCircle(
                color = Color.White.copy(alpha = 0.20f + index * 0.10f),
                radius = maxRadius * factor,
                center = Offset(cx, cy),
                style = Stroke(width = strokeWidth)
            )
        }

        // The centre dot breathes with the pulse, accent-tinted.
        drawCircle(
            color = accentColor,
            radius = maxRadius * 0.13f * pulse,
            center = Offset(cx, cy)
        )
    }
}

/** A row of small dots marking the current page within the flow. */
@Composable
private fun PageDots(count: Int, currentPage: Int, accentColor: Color) {
    // Dots sit 10dp apart, and the row is centred vertically, so the wider selected dot does not
    // shift the others up or down.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each index calls animateDpAsState at its own position in the loop, so each dot animates
        // independently as long as count stays the same.
        repeat(count) { index ->
            val selected = index == currentPage
            // When currentPage changes, the old dot shrinks from 22dp to 6dp and the new one grows
            // from 6dp to 22dp over 300 ms, both at the same time.
            val width by animateDpAsState(
                targetValue = if (selected) 22.dp else 6.dp,
                animationSpec = tween(300, easing = FastOutSlowInEasing),
                label = "dotWidth"
            )
            // A 6dp height with 3dp corners makes unselected dots circles and the selected dot a
            // pill, which is tinted with the accent colour while the rest stay dim white.
            Box(
                modifier = Modifier
                    .width(width)
                    .height(6.dp)
                    .background(
                        color = if (selected) accentColor else Color.White.copy(alpha = 0.25f),
                        shape = RoundedCornerShape(3.dp)
                    )
            )
        }
    }
}
