/*
 * Tests the focus session started by long-pressing a task. It covers the dialog, completing the
 * task from the session, locking the device when the app is an active device admin, and Do Not
 * Disturb handling. Tests seed tasks through returningUser, launch MainActivity and drive the UI.
 * They then check tasks.json, the settings, and the keyguard and notification-manager shadows, and
 * one test calls ZenModeViewModel directly. Admin and policy access are set on shadows before the
 * session each test checks.
 */
package com.talvovio.entropysdefiance

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.NotificationManager.INTERRUPTION_FILTER_ALL
import android.app.NotificationManager.INTERRUPTION_FILTER_NONE
import android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.talvovio.entropysdefiance.data.TaskData
import com.talvovio.entropysdefiance.data.TasksFileJson
import com.talvovio.entropysdefiance.model.Task
import com.talvovio.entropysdefiance.model.TimeHorizon
import com.talvovio.entropysdefiance.utils.ZenModeDeviceAdmin
import com.talvovio.entropysdefiance.viewmodel.ZenModeViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenModeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each read goes through the system service and its current shadow state.
     */
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    private val deviceLocked get() = app.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked

    /** tasks.json with [titles] due today; the agenda widget off, as it fills home down past the task list. */
    private fun todayTasks(vararg titles: String) = returningUser(
        titles.joinToString(",", """{"version":1,"tasks":[""", "]}") {
            """{"id":"$it","title":"$it","timeHorizon":"Today"}"""
        }
    ).also { runBlocking { app.settingsRepository.updateShowCalendarWidget(false) } }

    /**
     * Leniently decodes the written file into its task list.
     */
    private fun File.tasks(): List<TaskData> =
        Json { ignoreUnknownKeys = true }.decodeFromString<TasksFileJson>(readText()).tasks

    /**
     * A long press on the row opens the focus dialog, which is recognised by its Start Focus
     * button.
     */
    private fun longPressTask(title: String) {
        rule.waitForText(title)
        rule.onNodeWithText(title).performTouchInput { longClick() }
        rule.waitForText("Start Focus")
    }

    /** Starts a Zen session on [title] from home and waits for the Zen screen. */
    private fun startZen(title: String) {
        longPressTask(title)
        rule.onNodeWithText("Start Focus").performClick()
        rule.waitForText("Tap to complete")
    }

    /** Completes the Zen task by tapping it and waits for home. */
    private fun completeZen(title: String) {
        rule.onNodeWithText(title).performClick()
        // Waits for the Zen prompt to disappear first, then for home's Today header.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Tap to complete")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("Today")
    }

    @Test
    fun longPressOnTaskOffersFocusAndCancelReturnsHome() {
        todayTasks("Write report")
        launchApp()
        longPressTask("Write report")
        rule.onNodeWithText("Focus until complete").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Start Focus")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Write report").assertExists()
        rule.onNodeWithText("Tap to complete").assertDoesNotExist()
    }

    @Test
    fun completingTheZenTaskCompletesItInTasksJsonAndLeavesZenMode() {
        val file = todayTasks("Write report")
        launchApp()
        startZen("Write report")
        // No device admin: the session starts without locking.
        assertFalse(deviceLocked)
        completeZen("Write report")
        // waitForIdle inside the wait runs the queued file write on each poll.
        rule.waitUntil(5_000) { rule.waitForIdle(); file.tasks().single().isCompleted }
    }

    @Test
    fun completingWithoutTaskViewModelDoesNothing() {
        val zen = ZenModeViewModel(app)
        val task = Task("t", "Write report", TimeHorizon.Today)
        zen.startZenModeDirectly(task)
        zen.completeCurrentTask()
        assertTrue(zen.zenModeState.value.isActive)
        assertEquals(task, zen.zenModeState.value.currentTask)
    }

    @Test
    fun startingZenLocksTheDeviceWhenTheAdminIsActive() {
        val admin = ComponentName(app, ZenModeDeviceAdmin::class.java)
        val receiver = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.packageName),
            PackageManager.GET_META_DATA
        ).single()
        assertEquals(admin.className, receiver.activityInfo.name)
        assertTrue(DeviceAdminInfo(app, receiver).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))

        // The admin is made active before launch, so the session can lock the device when it
        // starts.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        todayTasks("Write report")
        launchApp()
        startZen("Write report")
        assertTrue(deviceLocked)
    }

    @Test
    fun zenModeSettingsToggleTheDndFlags() {
        todayTasks()
        launchApp()
        rule.waitForText("Today")
        // With no tasks, a long press in the middle of home opens the settings hub.
        rule.onRoot().performTouchInput { longClick() }
        rule.waitForText("Zen Mode")
        rule.onNodeWithText("Zen Mode").performScrollTo().performClick()
        rule.waitForText("Do Not Disturb")
        rule.onNodeWithText("Total Silence").assertDoesNotExist()
        rule.onNodeWithText("Do Not Disturb").performClick()
        rule.waitForText("Total Silence")
        rule.onNodeWithText("Total Silence").performClick()
        rule.waitUntil(5_000) {
            rule.waitForIdle() // runs the settings write queued on the main looper
            val settings = runBlocking { app.settingsRepository.settingsFlow.first() }
            settings.enableDndInZenMode && settings.dndTotalSilence
        }
        rule.onNodeWithText("Do Not Disturb").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Total Silence")).fetchSemanticsNodes().isEmpty() }
        assertFalse(runBlocking { app.settingsRepository.settingsFlow.first() }.enableDndInZenMode)
    }

    @Test
    fun dndIsSetDuringASessionWithPolicyAccessAndRestoredAfter() {
        todayTasks("One", "Two", "Three")
        // Stored before launch, so the first session already has DND enabled.
        runBlocking { app.settingsRepository.updateEnableDndInZenMode(true) }
        launchApp()

        // Without notification-policy access the filter is left alone.
        startZen("One")
        assertEquals(INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
        completeZen("One")

        // Grants notification-policy access from the second session on.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        startZen("Two")
        assertEquals(INTERRUPTION_FILTER_PRIORITY, notificationManager.currentInterruptionFilter)
        completeZen("Two")
        assertEquals(INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)

        runBlocking { app.settingsRepository.updateDndTotalSilence(true) }
        startZen("Three")
        assertEquals(INTERRUPTION_FILTER_NONE, notificationManager.currentInterruptionFilter)
        completeZen("Three")
        assertEquals(INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)
    }
}
