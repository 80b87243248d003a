/*
 * Tests the launcher's app drawer and home gestures under Robolectric. Fake apps and pinned
 * shortcuts come from the stub helpers and a `LauncherApps` shadow, and each test opens and closes
 * the drawer by swipes, back presses or launches. What the app starts is read from Robolectric's
 * queue of started activities through `started()`. That queue is drained at each call, so each
 * test calls it once beforehand to discard earlier starts. Drawer order is checked by comparing
 * the on-screen top of two labels, so tests can see a launched entry move up and a reset one move
 * back.
 */
package com.talvovio.entropysdefiance

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.net.Uri
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import com.talvovio.entropysdefiance.data.SettingsRepository
import com.talvovio.stubs.HostLauncherApps
import com.talvovio.stubs.registerLaunchableApp
import com.talvovio.stubs.requestPinShortcut
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostLauncherApps::class])
class AppDrawerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val alpha = ComponentName("com.example.alpha", "com.example.alpha.Main")
    private val beta = ComponentName("com.example.beta", "com.example.beta.Main")

    /**
     * Registers a launchable activity for the component under `label`, so that it appears in the
     * drawer.
     */
    private fun install(component: ComponentName, label: String) =
        registerLaunchableApp(app, component.packageName, component.className, label)

    /**
     * A returning user's home once the stored settings show. The calendar widget is off: it fills
     * home and takes every tap and drag there.
     */
    private fun launchHome(change: suspend SettingsRepository.() -> Unit = {}) = run {
        // The returned value is the activity scenario from `launchApp()`, which tests use for
        // lifecycle changes, back presses and `close()`.
        returningUser()
        // The settings are written before launch, so the first frame already has the widget off
        // along with whatever `change` sets.
        runBlocking { app.settingsRepository.run { updateShowCalendarWidget(false); change() } }
        launchApp().also {
            rule.waitForText("Today")
            // Home is ready only once the "UPCOMING EVENTS" header is gone, which means the stored
            // setting with the widget off has been applied.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("UPCOMING EVENTS").fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Home with Alpha and Beta installed. */
    private fun homeWithApps() = run {
        install(alpha, "Alpha")
        install(beta, "Beta")
        launchHome()
    }

    private fun openDrawer() {
        // A swipe up anywhere on the root opens the drawer. The search field's placeholder then
        // marks it as open.
        rule.onRoot().performTouchInput { swipeUp() }
        rule.waitForText("Search apps...")
    }

    /**
     * The drawer's search box is the only node with a set-text action, so the drawer counts as
     * closed when no such node remains.
     */
    private fun waitForDrawerClosed() =
        rule.waitUntil(5_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * This waits, not asserts, because the order in the drawer can change a frame after it opens.
     * Passing means `upper`'s top edge is above `lower`'s.
     */
    private fun assertAbove(upper: String, lower: String) = rule.waitUntil(5_000) {
        rule.onNodeWithText(upper).fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText(lower).fetchSemanticsNode().boundsInRoot.top
    }

    /** What the app started since the last call, leaving out the calendar permission requests. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    @Test
    fun swipeUpOpensTheDrawerAndSwipeDownAPullPastTheListTopOrBackClosesIt() {
        install(alpha, "Alpha")
        val scenario = launchHome()
        // Installed while the launcher was away: listed once it resumes.
        install(beta, "Beta")
        // Going back to STARTED and then RESUMED pauses and resumes the activity. Beta, installed
        // while paused, has to be picked up on resume.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        openDrawer()
        rule.onNodeWithText("Beta").assertExists()
        rule.onRoot().performTouchInput { swipeDown() }
        waitForDrawerClosed()
        openDrawer()
        // This swipe starts at 60% of the height, inside the list, and drags down past the list's
        // top, which should close the drawer as well.
        rule.onRoot().performTouchInput { swipeDown(startY = height * 0.6f, endY = bottom) }
        waitForDrawerClosed()
        openDrawer()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForDrawerClosed()
        // The back press is used up by closing the drawer. The activity does not finish, and home
        // stays.
        scenario.onActivity { assertFalse(it.isFinishing) }
        rule.onNodeWithText("Today").assertExists()
    }

    @Test
    fun searchFiltersByNameAndASingleMatchOpensByItself() {
        homeWithApps()
        openDrawer()
        val search = rule.onNode(hasSetTextAction())
        // When nothing matches, the list is empty and nothing is launched.
        search.performTextInput("zzz")
        rule.waitForIdle()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        rule.onNodeWithText("Beta").assertDoesNotExist()
        assertEquals(emptyList<Intent>(), started())
        // "ET" matches only "Beta", ignoring case. A single match launches that app at once and
        // closes the drawer.
        search.performTextReplacement("ET")
        waitForDrawerClosed()
        assertEquals(listOf(beta), started().map { it.component })
    }

    @Test
    fun aTapLaunchesTheAppAndMovesItUpWhileAFailedLaunchDoesNotCount() {
        val ghost = ComponentName("com.example.ghost", "com.example.ghost.Main")
        install(ghost, "Ghost")
        homeWithApps()
        openDrawer()
        // With no launches yet, Alpha is listed above Beta. After one launch Beta moves above
        // Alpha.
        assertAbove("Alpha", "Beta")
        tap("Beta")
        waitForDrawerClosed()
        assertEquals(listOf(beta), started().map { it.component })
        openDrawer()
        assertAbove("Beta", "Alpha")
        // Ghost's activity goes away behind the launcher's back, and the system refuses what it
        // cannot resolve.
        shadowOf(app.packageManager).removeActivity(ghost)
        shadowOf(app).checkActivities(true)
        try {
            tap("Ghost")
            waitForDrawerClosed()
        } finally {
            // The `finally` block turns the check off again, even if the wait fails, so later
            // steps start activities as usual.
            shadowOf(app).checkActivities(false)
        }
        assertEquals(emptyList<Intent>(), started())
        // A failed launch must not raise Ghost's count in "app_usage_prefs". Its stored value
        // should stay at the default of 0.
        assertEquals(0, app.getSharedPreferences("app_usage_prefs", 0).getInt(ghost.packageName, 0))
    }

    @Test
    fun longPressActionsResetTheCounterAndAskTheSystemToUninstall() {
        homeWithApps()
        openDrawer()
        tap("Beta")
        waitForDrawerClosed()
        openDrawer()
        assertAbove("Beta", "Alpha")
        rule.onNodeWithText("Beta").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Reset counter").performClick()
        rule.waitForText("Reset counter for Beta?")
        // Resetting Beta's count puts it level with Alpha again, so Alpha goes back above Beta.
        tap("Reset")
        assertAbove("Alpha", "Beta")
        // This drains the queue so that the uninstall request is the only intent started
        // afterwards.
        started()
        rule.onNodeWithText("Alpha").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("Uninstall").performClick()
        rule.waitForText("Uninstall Alpha?")
        tap("Uninstall")
        // `single()` fails if the confirm button starts nothing or more than one activity.
        val uninstall = started().single()
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals(Uri.parse("package:com.example.alpha"), uninstall.data)
    }

    @Test
    fun anAcceptedPinnedShortcutIsListedAndLaunched() {
        install(alpha, "Alpha")
        // Overriding the package name makes the shortcut belong to "com.example.maps" and not to
        // the test app.
        val maps = object : ContextWrapper(app) { override fun getPackageName() = "com.example.maps" }
        val directions = Uri.parse("geo:0,0?q=home")
        val shortcut = ShortcutInfo.Builder(maps, "home").setShortLabel("Directions home")
            .setIntent(Intent(Intent.ACTION_VIEW, directions)).build()
        assertTrue(requestPinShortcut(app, shortcut))
        launchHome()
        started()
        openDrawer()
        // An unused shortcut is listed below the app, and once launched it moves above it, like an
        // app.
        assertAbove("Alpha", "Directions home")
        tap("Directions home")
        waitForDrawerClosed()
        assertEquals(listOf(directions), started().map { it.data })
        openDrawer()
        assertAbove("Directions home", "Alpha")
    }

    @Test
    fun doubleTapOpensTheDialerOnlyWhenEnabledAndATapClosesTheActions() {
        val dialerOff = launchHome { updateEnableDoubleTapDialer(false) }
        // With the dialer setting off, a double tap on home starts nothing.
        rule.onRoot().performTouchInput { doubleClick() }
        rule.waitForIdle()
        assertEquals(emptyList<Intent>(), started())
        // The first scenario is closed before a second launch, so only one activity reacts to the
        // next gestures.
        dialerOff.close()
        // A pinned shortcut from a dialer package is no dialer app: the system dialer opens.
        val dialer = object : ContextWrapper(app) { override fun getPackageName() = "com.example.dialer" }
        assertTrue(requestPinShortcut(app, ShortcutInfo.Builder(dialer, "mum").setShortLabel("Call mum")
            .setIntent(Intent(Intent.ACTION_CALL, Uri.parse("tel:123"))).build()))
        launchHome()
        started()
        rule.onRoot().performTouchInput { doubleClick() }
        rule.waitForIdle()
        // The `ACTION_CALL` shortcut from the dialer's package is not treated as a dialer app, so
        // the double tap starts a generic `ACTION_DIAL`.
        assertEquals(listOf(Intent.ACTION_DIAL), started().map { it.action })
        rule.onNodeWithContentDescription("Actions").performClick()
        rule.onNodeWithContentDescription("Add Task").assertExists()
        // A tap anywhere outside closes the Actions menu, which shows when "Add Task" disappears.
        rule.onRoot().performTouchInput { click() }
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Add Task").fetchSemanticsNodes().isEmpty() }
    }
}
