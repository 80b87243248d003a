/*
 * Tests the home calendar agenda and the free-time line against a stubbed calendar provider under
 * Robolectric. Each test grants or denies READ_CALENDAR, adds calendars and events set a few hours
 * ahead of now, launches home, and checks what the agenda shows and what it starts. The free-time
 * tests compare the shown hours with the hours left today, minus event time and scaled by the
 * productivity ratio. The default time zone is moved for each test so the local clock reads about
 * 2 a.m., which keeps the events up to 9 hours ahead on the same day, and it is restored
 * afterwards.
 */
package com.talvovio.entropysdefiance

import android.Manifest.permission.READ_CALENDAR
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ShortcutInfo
import android.provider.CalendarContract
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.talvovio.entropysdefiance.data.SettingsRepository
import com.talvovio.stubs.CalendarProviderStub
import com.talvovio.stubs.HostLauncherApps
import com.talvovio.stubs.requestPinShortcut
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A phone-sized screen, so the agenda shows every event it is handed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class CalendarTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This saves the zone in effect before `earlyMorning` changes it, so `restoreZone` can put it
     * back.
     */
    private val zone = TimeZone.getDefault()

    /** Early morning wherever the clock stands, so today has room for the events below. */
    @Before
    fun earlyMorning() {
        // The offset is 2 minus the current UTC hour, which makes the local hour 2. When that
        // drops below -12, 24 hours are added to keep it a valid UTC offset. For example, at 20:00
        // UTC the offset is -18, which becomes +6, and the local time is 02:00 the next day. The
        // range of offsets used is -12 to +11.
        val utcHour = LocalDateTime.now(ZoneOffset.UTC).hour
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((2 - utcHour).let { if (it < -12) it + 24 else it })))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * MainActivity's AndroidViewModelFactory.getInstance is a process-wide singleton: without this
     * the view models of later tests hold the first test's Application (and its started activities).
     */
    private fun calendarDevice(granted: Boolean = true): CalendarProviderStub {
        // Granting or denying is done before the provider stub is registered, so the app sees the
        // intended permission state from its first query.
        if (granted) shadowOf(app).grantPermissions(READ_CALENDAR) else shadowOf(app).denyPermissions(READ_CALENDAR)
        // Tests add calendars and events on the returned stub.
        return CalendarProviderStub.register()
    }

    /**
     * Converts hours into milliseconds from now. For example, 2.0 gives now plus 7,200,000 ms.
     */
    private fun inHours(h: Double) = System.currentTimeMillis() + (h * 3_600_000).toLong()

    private fun settings(change: suspend SettingsRepository.() -> Unit) = runBlocking { app.settingsRepository.change() }

    private fun absent(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    /** Long press below the agenda opens the settings hub; then its [entry]. */
    private fun openSettings(entry: String) {
        // The long press lands at 90% of the screen's height, below the agenda, and not on an
        // event or on the calendar header.
        rule.onRoot().performTouchInput { longClick(Offset(centerX, height * 0.9f)) }
        rule.waitForText(entry)
        rule.onNodeWithText(entry).performClick()
    }

    /**
     * Each press waits for idle, so one screen closes before the next press arrives.
     */
    private fun ActivityScenario<MainActivity>.back(times: Int) = repeat(times) {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * The only slider on screen is found by its SetProgress action, and the action is called with
     * the value directly. The slider is not dragged.
     */
    private fun setSlider(value: Float) = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** Waits until home's free-time line reads [hours] productive hours (to its one decimal). */
    private fun waitForProductiveHours(hours: Double) = rule.waitUntil(5_000) {
        // The number is the text before the first space. For example, "12.5 productive hours
        // available" gives 12.5. A tolerance of 0.15 allows for one-decimal rounding and for
        // minutes passing while waiting.
        rule.onAllNodes(hasText("productive hours available", substring = true)).fetchSemanticsNodes()
            .any { abs(it.config[SemanticsProperties.Text].first().text.substringBefore(" ").toDouble() - hours) < 0.15 }
    }

    /**
     * Counts the whole minutes left until just before midnight and divides by 60. At 02:00 this is
     * 1,319 minutes, or about 21.98 hours.
     */
    private fun hoursLeftToday() = LocalDateTime.now().let { ChronoUnit.MINUTES.between(it, it.with(LocalTime.MAX)) / 60.0 }

    @Test
    fun permissionIsRequestedAndItsGrantLoadsTheAgenda() {
        returningUser()
        val device = calendarDevice(granted = false)
        device.addEvent(device.addCalendar("Work"), "Standup", inHours(2.0), inHours(3.0))
        val scenario = launchApp()
        // Without the permission, the agenda falls back to its empty text and the event stays
        // hidden.
        rule.waitForText("No upcoming events")
        rule.onNodeWithText("Today").performClick()
        assertEquals("Calendar permission needed to open calendar app", ShadowToast.getTextOfLatestToast())
        absent("Standup")

        // This fakes the user granting the request: the permission is granted in the shadow and
        // the request code from the last request is passed back, after which the agenda loads.
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertArrayEquals(arrayOf(READ_CALENDAR), request.requestedPermissions)
            shadowOf(app).grantPermissions(READ_CALENDAR)
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        rule.waitForText("Standup")
    }

    @Test
    fun agendaShowsTheSelectedCalendarsEventsForTheDaysToShowButNotCancelledOnes() {
        returningUser()
        val device = calendarDevice()
        val work = device.addCalendar("Work")
        val home = device.addCalendar("Home")
        settings { updateSelectedCalendarIds(setOf(work)); updateCalendarDaysToShow(3) }
        device.addEvent(work, "Cancelled party", inHours(1.0), inHours(2.0), status = CalendarContract.Events.STATUS_CANCELED)
        device.addEvent(home, "Dentist", inHours(2.0), inHours(3.0))
        device.addEvent(work, "Standup", inHours(3.0), inHours(4.0))
        // With 3 days to show, an event 4 days away falls outside the range. Dentist is hidden
        // because only Work is selected.
        device.addEvent(work, "Trip", inHours(24.0 * 4), inHours(24.0 * 5))
        // 15/3600 hours is 15 seconds, so Soon begins shortly after launch and is still upcoming
        // at the first check.
        val soonStart = inHours(15.0 / 3600)
        device.addEvent(work, "Soon", soonStart, inHours(1.0))
        launchApp()
        rule.waitForText("Standup")
        absent("Cancelled party")
        absent("Dentist")
        absent("Trip")
        // The shown status follows the clock: once Soon has begun, the next minute shows it running.
        rule.onNode(hasText("ends in", substring = true)).assertDoesNotExist()
        // The test sleeps in real time until half a second after Soon starts. It then advances the
        // compose clock by a minute, so the agenda's timed refresh runs and Soon is shown as
        // running.
        Thread.sleep(soonStart - System.currentTimeMillis() + 500)
        rule.mainClock.advanceTimeBy(60_000)
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("ends in", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(shadows = [HostLauncherApps::class])
    fun anEventTapOpensTheEventAndACalendarAreaTapOpensTheCalendarApp() {
        returningUser()
        val device = calendarDevice()
        val begin = inHours(2.0)
        val end = inHours(3.0)
        val work = device.addCalendar("Work")
        val standup = device.addEvent(work, "Standup", begin, end)
        // Lunch starts an hour earlier than Standup, so Standup is not the first entry. The tap
        // must open the tapped event and not the first one.
        device.addEvent(work, "Lunch", inHours(1.0), inHours(1.5)) // its instance comes first
        // A pinned shortcut from the calendar package is no calendar app to start.
        val fossify = object : ContextWrapper(app) { override fun getPackageName() = "org.fossify.calendar" }
        assertTrue(requestPinShortcut(app, ShortcutInfo.Builder(fossify, "new").setShortLabel("New event")
            .setIntent(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)).build()))
        launchApp()
        rule.waitForText("Standup")
        // This drains the activities started during launch, such as the permission request, so
        // that the next started intent is the event view.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

        rule.onNodeWithText("Standup").performClick()
        rule.waitForIdle()
        val event = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, event.action)
        // The event opens through its content URI and id, with the begin and end times from the
        // stub passed as extras.
        assertEquals("content://com.android.calendar/events/$standup", event.dataString)
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(end, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))

        rule.onNodeWithText("Today").performClick()
        // With no calendar app resolved, the Today tap starts an intent in the app-calendar
        // category.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_APP_CALENDAR))
    }

    @Test
    fun calendarSettingsSetTheDaysAndHideTheWidget() {
        returningUser()
        val device = calendarDevice()
        val work = device.addCalendar("Work")
        device.addEvent(work, "Standup", inHours(3.0), inHours(4.0))
        device.addEvent(work, "Trip", inHours(24.0 * 2.5), inHours(24.0 * 3))
        val scenario = launchApp()
        rule.waitForText("Trip")

        openSettings("Calendar")
        // The default is 7 days, so Trip, about 2.5 days away, is shown at first. Setting 2 days
        // hides it and is saved to settings.
        rule.waitForText("7 days")
        setSlider(2f)
        rule.waitForText("2 days")
        // Two back presses leave the Calendar screen and then the settings hub.
        scenario.back(2)
        rule.waitForText("Standup")
        absent("Trip")
        assertEquals(2, runBlocking { app.settingsRepository.settingsFlow.first().calendarDaysToShow })

        openSettings("Calendar")
        rule.waitForText("Show Calendar Widget")
        rule.onNodeWithText("Show Calendar Widget").performClick()
        // The "Days to Show" control disappears once the widget is switched off. This shows the
        // toggle took effect before going back.
        rule.waitUntil { rule.onAllNodesWithText("Days to Show").fetchSemanticsNodes().isEmpty() }
        scenario.back(2)
        rule.waitForText("Today")
        absent("UPCOMING EVENTS")
        absent("Standup")
    }

    @Test
    fun deselectingACalendarDropsItsEvents() {
        returningUser()
        val device = calendarDevice()
        device.addEvent(device.addCalendar("Work"), "Standup", inHours(3.0), inHours(4.0))
        device.addEvent(device.addCalendar("Home"), "Dentist", inHours(2.0), inHours(3.0))
        val scenario = launchApp()
        rule.waitForText("Dentist")

        openSettings("Calendar")
        rule.waitForText("Calendar Selection")
        rule.onNodeWithText("Calendar Selection").performClick()
        rule.waitForText("Select All")
        val switches = rule.onAllNodes(isToggleable())
        // The switches are ordered by calendar name, so Home comes before Work even though Work
        // was added first.
        switches[0].assertIsOn() // Home, listed by name
        switches[1].assertIsOn() // Work
        // Tapping the name turns that calendar's switch off.
        rule.onNodeWithText("Home").performClick()
        rule.waitForIdle()
        switches[0].assertIsOff()
        switches[1].assertIsOn()
        // Three presses lead back through selection, calendar settings and the hub.
        scenario.back(3)
        rule.waitForText("Standup")
        absent("Dentist")
    }

    @Test
    fun freeTimeCountsOverlappingEventsOnceAndLeavesOutCancelledOnes() {
        returningUser()
        // A ratio of 1 means the free hours are shown unscaled.
        settings { updateProductivityRatio(1f) }
        val device = calendarDevice()
        val work = device.addCalendar("Work")
        device.addEvent(work, "Planning", inHours(1.0), inHours(3.0))
        device.addEvent(work, "Review", inHours(2.0), inHours(4.0))
        device.addEvent(work, "Cancelled party", inHours(5.0), inHours(8.0), status = CalendarContract.Events.STATUS_CANCELED)
        launchApp()
        // Planning, from 1 to 3 hours ahead, and Review, from 2 to 4 hours ahead, overlap, so
        // together they take 3 hours and not 4. The cancelled 3 hours are not subtracted.
        waitForProductiveHours(hoursLeftToday() - 3)
    }

    @Test
    fun freeTimeSettingsSetTheRatioAndTheCalculationCalendars() {
        returningUser()
        val device = calendarDevice()
        device.addEvent(device.addCalendar("Work"), "Planning", inHours(1.0), inHours(3.0))
        device.addEvent(device.addCalendar("Home"), "Move house", inHours(5.0), inHours(9.0))
        val scenario = launchApp()
        // At the default 50%, both calendars' events take 2 + 4 = 6 hours, which are subtracted
        // before halving.
        waitForProductiveHours((hoursLeftToday() - 6) * 0.5)

        openSettings("Free Time")
        // Moving the slider to 1 shows 100% and removes the halving.
        rule.waitForText("50%")
        setSlider(1f)
        rule.waitForText("100%")
        rule.onNodeWithText("Calculation Calendars").performClick()
        rule.waitForText("Work")
        // After Work is tapped in Calculation Calendars, only Planning's 2 hours are expected to
        // be subtracted, and Move house's 4 hours no longer count.
        rule.onNodeWithText("Work").performClick()
        rule.waitForIdle()
        scenario.back(3)
        waitForProductiveHours(hoursLeftToday() - 2)
    }
}
