/*
 * Checks the settings hub and its categories. Each test stores a returning user with a task file,
 * launches home, opens the hub by a long press and steps through the entries by their text. Picker
 * results and permission grants are answered through Robolectric shadows of the captured activity.
 * Results are read back from the settings DataStore, the task file, toasts or written CSV files.
 * The until helper idles the main looper on each poll, because background work posts its results
 * there.
 */
package com.talvovio.entropysdefiance

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.talvovio.entropysdefiance.utils.ZenModeDeviceAdmin
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set by openSettings; back and answerPicker use it, so openSettings must run first.
     */
    private lateinit var activity: MainActivity

    /**
     * Builds raw task JSON with the values unescaped, so a quote in a title must already be
     * escaped, as the export test does.
     */
    private fun task(id: String, title: String, horizon: String = "Today", done: Boolean = false, created: String = "2024-03-01T09:00:00") =
        """{"id":"$id","title":"$title","timeHorizon":"$horizon","createdAt":"$created","isCompleted":$done}"""

    private fun tasksJson(vararg tasks: String) = """{"version":1,"tasks":[${tasks.joinToString(",")}]}"""

    private fun stored() = runBlocking { app.settingsRepository.settingsFlow.first() }

    /**
     * Counts the nodes whose text equals [text] exactly.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** A long press on home's left margin, which only the home gestures (not alignment's) cover. */
    private fun longPressHome() = rule.onRoot().performTouchInput { longClick(Offset(4f, centerY)) }

    /** Launches on home once [homeText] shows, then opens the hub. */
    private fun openSettings(homeText: String = "Today") {
        launchApp().onActivity { activity = it }
        shown(homeText)
        longPressHome()
        shown("Left-Handed")
    }

    private fun open(vararg entries: String) = entries.forEach {
        // Scrolls first because entries further down may be off screen; idling after each click
        // lets the next name be found on the new screen.
        rule.onNodeWithText(it).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun back() {
        // Sends a system back through the activity's dispatcher, as the back key would.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    /** Waits for [condition], running what background work posts to the main looper meanwhile. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(text: String) = until { count(text) > 0 }

    /**
     * Compares only the latest toast's text.
     */
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Answers the picker the last click started with [file]. */
    private fun answerPicker(action: String, file: File) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Each call gets a fresh temp directory; with no text the file is not created, leaving it for
     * export to write.
     */
    private fun tempFile(name: String, text: String? = null) =
        File(Files.createTempDirectory("backup").toFile(), name).apply { text?.let { writeText(it) } }

    @Test
    fun hubTogglesGesturesAndLeadsToEachCategoryAndBackHome() {
        returningUser()
        openSettings()
        open("Double Tap for Dialer", "Left-Handed")
        // After one tap on each toggle, the stored values are dialer double-tap off and
        // left-handed on.
        until { stored().let { !it.enableDoubleTapForDialer && it.leftHanded } }
        listOf("Appearance", "File Sync", "Permissions", "Zen Mode", "Backup", "Statistics").forEach { category ->
            open(category)
            // Each category replaces the hub, so its Left-Handed toggle is gone, and shows its own
            // title once.
            assertEquals(0, count("Left-Handed"))
            assertEquals(1, count(category))
            back()
            rule.onNodeWithText("Left-Handed").assertExists()
        }
        // Back from the hub goes home, and Close Settings does the same from a reopened hub.
        back()
        rule.onNodeWithText("Today").assertExists()
        longPressHome()
        shown("Left-Handed")
        rule.onNodeWithContentDescription("Close Settings").performClick()
        rule.waitForIdle()
        assertEquals(0, count("Left-Handed"))
        rule.onNodeWithText("Today").assertExists()
    }

    @Test
    fun choosingAColorThemeStoresItAndRethemes() {
        returningUser()
        openSettings()
        open("Appearance")
        rule.onNodeWithText("Current theme: System").assertExists()
        open("Color Theme", "Blue")
        until { stored().colorTheme == "Blue" }
        back()
        shown("Current theme: Blue")
    }

    @Test
    fun fileSyncShowsThePathSyncsNowAndChoosesAFolder() {
        // The poll ignores a horizon change, so only Sync Now brings the task onto Today.
        val file = providedTaskFile(tasksJson(task("a", "Water plants", horizon = "ThisWeek")), "Sync/tasks.json")
        openSettings()
        open("File Sync")
        // The document id home:Sync/tasks.json is expected to display, after an icon, as a path
        // under /storage/emulated/0.
        rule.onNodeWithText("\uD83D\uDCC1 /storage/emulated/0/Sync/tasks.json").assertExists()
        file.writeText(tasksJson(task("a", "Water plants")))
        // Sync Now rereads the file; Choose Folder only starts the tree picker, which stays
        // unanswered.
        open("Sync Now", "Choose Folder")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).nextStartedActivityForResult.intent.action)
        back()
        back()
        shown("Water plants")
    }

    @Test
    fun permissionsRequestEachAccessAndRefreshStatus() {
        returningUser()
        openSettings()
        open("Permissions")
        // Three rows start ungranted.
        assertEquals(3, count("Not granted: tap to request"))
        open("Calendar Access")
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        open("Do Not Disturb Access")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        open("Device Lock for Zen Mode")
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(activity).nextStartedActivityForResult.intent.action)
        open("Default Launcher")
        // Only checks that something was started; the intent's action is not asserted.
        assertTrue(shadowOf(activity).nextStartedActivityForResult != null)

        // These grants are made in shadows, and the screen shows them only after Refresh status.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, ZenModeDeviceAdmin::class.java))
        open("Refresh status")
        assertEquals(0, count("Not granted: tap to request"))
        assertEquals(4, count("Granted"))
    }

    @Test
    fun exportWritesEveryTaskToTheCreatedCsv() {
        returningUser(tasksJson(task("a", "Buy milk"), task("b", "Call mum, then dad", done = true), task("c", """6\" screen, big""")))
        openSettings("Buy milk")
        open("Backup", "Export Tasks")
        val csv = tempFile("tasks.csv")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, csv)
        toast("Tasks exported successfully")
        // Every title is quoted and an inner quote is doubled, so the third title's quote appears
        // twice. IsCompleted is written as 0 or 1, and the ID column holds 0 for these tasks.
        assertEquals(
            listOf(
                "ID,Title,TimeHorizon,CreatedAt,IsCompleted",
                "0,\"Buy milk\",Today,2024-03-01T09:00:00,0",
                "0,\"Call mum, then dad\",Today,2024-03-01T09:00:00,1",
                "0,\"6\"\" screen, big\",Today,2024-03-01T09:00:00,0"
            ),
            csv.readLines()
        )
    }

    @Test
    fun importAddsFullRowsWithNewIdsAndDropsShortOnes() {
        val file = returningUser(tasksJson(task("a", "Buy milk")))
        openSettings("Buy milk")
        open("Backup", "Import Tasks")
        // There are four data rows: a full row reusing id a, a three-field row, a row with an
        // empty CreatedAt, and a row with a doubled quote.
        val csv = tempFile("in.csv", "ID,Title,TimeHorizon,CreatedAt,IsCompleted\n" +
            "a,\"Read, slowly\",Today,2024-01-05T08:00:00,0\n7,Too short,Today\n9,Old,ThisYear,,1\n3,\"6\"\" screen, big\",Today,,0\n")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, csv)
        // Three rows are imported: the three-field row is dropped and the empty CreatedAt is
        // accepted.
        toast("Successfully imported 3 tasks")
        val json = file.readText()
        assertTrue(json.contains("\"Read, slowly\"") && json.contains("\"Old\"") && !json.contains("Too short"))
        assertTrue(json.contains("\"6\\\" screen, big\""))
        // Four ids in all: the original task plus three imported ones.
        assertEquals(4, Regex("\"id\"").findAll(json).count())
        // The imported row's id a is replaced, so a appears once; the pattern also expects a space
        // after the colon in the written JSON.
        assertEquals(1, Regex("\"id\": \"a\"").findAll(json).count())
    }

    @Test
    fun importWithAMalformedDateFailsAndLeavesTheFile() {
        val json = tasksJson(task("a", "Buy milk"))
        val file = returningUser(json)
        openSettings("Buy milk")
        open("Backup", "Import Tasks")
        val csv = tempFile("in.csv", "ID,Title,TimeHorizon,CreatedAt,IsCompleted\n1,Good,Today,,0\n2,Bad,Today,5 May 2024,0\n")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, csv)
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Import failed") == true }
        // The file text is unchanged, so even the valid row before the bad one is not written.
        assertEquals(json, file.readText())
    }

    @Test
    fun statisticsCountsAllTasksAndShowsTheOldestDate() {
        returningUser(tasksJson(
            task("a", "Buy milk", created = "2024-02-10T10:00:00"),
            task("b", "Filed taxes", done = true, created = "2023-11-05T10:00:00"),
            task("c", "Plan trip", horizon = "ThisYear")
        ))
        openSettings("Buy milk")
        open("Statistics")
        shown("Total Tasks")
        // Reads a node's top edge in root coordinates.
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Each value must sit level with its label, on the same row; task c keeps the default
        // created time, so the oldest shown is task b's, with a short month name.
        listOf("Total Tasks" to "3", "Completed" to "1", "Pending" to "2", "Oldest Task" to "5 Nov 2023")
            .forEach { (label, value) -> assertEquals(label, top(label), top(value)) }
    }
}
