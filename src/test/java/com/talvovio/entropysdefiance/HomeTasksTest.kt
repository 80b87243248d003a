/*
 * Drives the home screen end to end. Each test first seeds settings and a tasks.json, either
 * directly, through a provided folder or from the old SQLite database, and then calls launchApp,
 * because the activity reads them on start. Tests act through Compose semantics and then check
 * both the screen and the JSON written back. The helpers encode and decode TasksFileJson with one
 * lenient Json instance. The wait helpers poll the semantics tree or the file for up to ten
 * seconds, since writes and reloads finish asynchronously.
 */
package com.talvovio.entropysdefiance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.talvovio.entropysdefiance.data.TaskData
import com.talvovio.entropysdefiance.data.TasksFileJson
import com.talvovio.stubs.FolderDocumentsProvider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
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

/**
 * Robolectric supplies the framework in the JVM, so shadows can answer pickers and record started
 * intents.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTasksTest {
    /**
     * An empty rule owns no activity, so each test starts one with launchApp and the rule finds
     * the Compose content that activity sets.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Ignoring unknown keys keeps decoding from failing on keys the file holds but TaskData lacks.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Fixed at construction, and deadlineTask measures daysNeeded from it: a deadline nine days
     * out gives daysNeeded 9 with doDate today.
     */
    private val today = LocalDate.now()

    /**
     * Wraps the tasks in the version-1 file shape, so calling it with no arguments gives an empty
     * task list.
     */
    private fun tasksJson(vararg tasks: TaskData) = json.encodeToString(TasksFileJson.serializer(), TasksFileJson(1, tasks.toList()))
    /**
     * Throws if the file is missing or not valid JSON; waitForFile catches that, so a write still
     * in progress counts as not yet matching.
     */
    private fun tasksIn(file: File) = json.decodeFromString(TasksFileJson.serializer(), file.readText()).tasks
    private fun task(id: String, horizon: String = "Today") = TaskData(id, "Task $id", horizon)
    /** Due on [deadline] and started today, so the start's horizon check keeps it in Today. */
    private fun deadlineTask(id: String, deadline: LocalDate, horizon: String = "Today") = TaskData(
        id, "Task $id", horizon, isDeadlineTask = true, deadline = deadline,
        daysNeeded = (deadline.toEpochDay() - today.toEpochDay()).toInt(), doDate = today
    )

    /**
     * Takes the first emission of the settings flow, the snapshot stored now, blocking the test
     * thread.
     */
    private fun storedSettings() = runBlocking { app.settingsRepository.settingsFlow.first() }

    /**
     * Taps Choose Folder and answers the tree picker it starts with RESULT_OK and [tree].
     */
    private fun ActivityScenario<MainActivity>.chooseFolder(tree: Uri) {
        rule.waitForText("Choose Folder")
        rule.onNodeWithText("Choose Folder").performClick()
        // Lets the click run, so the startActivityForResult call is recorded before the shadow is
        // asked for it.
        rule.waitForIdle()
        onActivity {
            val shadow = shadowOf(it)
            val request = shadow.nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
    }

    /**
     * Needs a stored task file (providedTaskFile) first, or the app opens on setup instead of
     * Today.
     */
    private fun openAddTaskOnEmptyHome() {
        launchApp()
        rule.waitForText("Today")
        rule.onNodeWithContentDescription("Actions").performClick()
        rule.onNodeWithContentDescription("Add Task").performClick()
        rule.waitForText("What needs doing?")
    }

    /**
     * Matches by substring, for rows whose text carries more than the title, such as deadline
     * rows.
     */
    private fun waitForPart(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntilGone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun waitForFile(file: File, check: (List<TaskData>) -> Boolean) =
        rule.waitUntil(10_000) { runCatching { check(tasksIn(file)) }.getOrDefault(false) }

    @Test
    fun welcomeSkipIsStoredSoTheNextStartGoesOn() {
        // Clearing with no change gives a fresh install, so the welcome page shows.
        storeSettings()
        launchApp().use {
            rule.waitForText("Entropy's Defiance")
            rule.onNodeWithText("Skip").performClick()
            rule.waitForText("Choose where tasks live")
            // Waits for the flag to reach the DataStore before closing, or the relaunch could
            // still see a fresh install.
            rule.waitUntil(10_000) { storedSettings().tutorialCompleted }
        }
        launchApp()
        rule.waitForText("Choose where tasks live")
        rule.onNodeWithText("Skip").assertDoesNotExist()
    }

    @Test
    fun choosingAFolderCreatesAnEmptyTasksJsonAndOpensHome() {
        // The tutorial is done but no task file path is stored, so the app opens on storage setup.
        storeSettings { updateTutorialCompleted(true) }
        val (folder, tree) = providedFolder()
        launchApp().chooseFolder(tree)
        rule.waitForText("Today")
        val file = File(folder, "tasks.json")
        // Compares parsed trees, so formatting and whitespace in the written file do not matter.
        assertEquals(Json.parseToJsonElement("""{"version":1,"tasks":[]}"""), Json.parseToJsonElement(file.readText()))
        // The stored path is a content uri of the folder's documents provider, not a file path.
        assertTrue(storedSettings().taskFilePath.startsWith("content://${FolderDocumentsProvider.AUTHORITY}/"))
    }

    @Test
    fun choosingAFolderKeepsItsTasksJson() {
        storeSettings { updateTutorialCompleted(true) }
        val (folder, tree) = providedFolder()
        val file = File(folder, "tasks.json").apply { writeText(tasksJson(task("kept"))) }
        launchApp().chooseFolder(tree)
        rule.waitForText("Task kept")
        assertEquals(listOf("kept"), tasksIn(file).map { it.id })
    }

    @Test
    fun homeListsTheHorizonsTasksInOrderWithItsActions() {
        // week sits on ThisWeek and must stay off Today; late is due in nine days and soon in two.
        providedTaskFile(tasksJson(task("plain"), deadlineTask("late", today.plusDays(9)), deadlineTask("soon", today.plusDays(2)), task("week", "ThisWeek")))
        val scenario = launchApp()
        rule.waitForText("Task plain")
        waitForPart("Task soon")
        rule.onNodeWithText("%", substring = true).assertExists()
        // Reads the row tops in the order soon, late, plain; the list equals its sorted copy only
        // if the nearer deadline is listed first, the later one second and the plain task last.
        val tops = listOf("soon", "late", "plain").map {
            rule.onNodeWithText("Task $it", substring = true).fetchSemanticsNode().positionInRoot.y
        }
        assertEquals(tops.sorted(), tops)
        rule.onNodeWithText("Task week").assertDoesNotExist()

        // Pressing Actions without releasing peeks at the next horizon only while held; releasing
        // brings Today back.
        rule.onNodeWithContentDescription("Actions").performTouchInput { down(center) }
        // Compose's test clock drives the long-press timeout, so it must be advanced by hand.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForText("Task week")
        rule.onNodeWithContentDescription("Actions").performTouchInput { up() }
        rule.waitForText("Task plain")
        waitUntilGone("Task week")
        // A hold does not open the actions menu, so its Peek entry stays absent.
        rule.onNodeWithContentDescription("Peek Next Time Horizon").assertDoesNotExist()

        // A tap opens the menu, and Peek switches the list to This Week, replacing Today's tasks.
        rule.onNodeWithContentDescription("Actions").performClick()
        rule.onNodeWithContentDescription("Peek Next Time Horizon").performClick()
        rule.waitForText("Task week")
        rule.onNodeWithText("This Week").assertExists()
        waitUntilGone("Task plain")

        // The calendar action hands off with an insert intent on the events table.
        rule.onNodeWithContentDescription("Add Calendar Event").performClick()
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_INSERT, intent.action)
            assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        }
        rule.onNodeWithContentDescription("Actions").performClick()
        rule.onNodeWithContentDescription("Add Task").performClick()
        rule.waitForText("Add a task")
    }

    @Test
    fun addTaskRefusesABlankTitleAndWritesTheTask() {
        val file = providedTaskFile(tasksJson())
        openAddTaskOnEmptyHome()
        // Add stays disabled for an empty title and also for a whitespace-only one.
        rule.onNodeWithText("Add").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("   ")
        rule.onNodeWithText("Add").assertIsNotEnabled()
        // Text input appends, so the field now holds three spaces followed by the words.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Buy milk")
        rule.onNodeWithText("Add").assertIsEnabled().performClick()
        waitForPart("Buy milk")
        waitForFile(file) { it.size == 1 }
        val added = tasksIn(file).single()
        // The title is stored as typed, with its leading spaces; only the enabled check treats
        // whitespace as blank.
        assertEquals("   Buy milk", added.title)
        assertEquals("Today", added.timeHorizon)
        // The first task added to an empty file gets autoId 1.
        assertEquals(1L, added.autoId)
    }

    @Test
    fun addDeadlineTaskNeedsDaysAndStartsOnItsDoDate() {
        // West of UTC, where the picker's UTC midnight falls on the day before.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of("America/New_York")))
        // finally restores the earlier zone even when an assertion fails, so later tests in the
        // same JVM keep it.
        try { addDeadlineTask() } finally { TimeZone.setDefault(zone) }
    }

    private fun addDeadlineTask() {
        // Recomputed after the zone switch, since the date in New York can differ from the one
        // captured in the field.
        val today = LocalDate.now()
        val file = providedTaskFile(tasksJson())
        openAddTaskOnEmptyHome()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("File taxes")
        rule.onNodeWithText("Deadline").performClick()
        // Once Deadline is chosen, Add needs both a deadline and a day count before it enables.
        rule.onNodeWithText("Add").assertIsNotEnabled()
        val deadline = today.plusDays(3)
        rule.onNodeWithText("Select deadline").performClick()
        rule.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        // Typed as month, day and year digits with no separators into the dialog's only text
        // field.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(deadline.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        rule.onNodeWithText("OK").performClick()
        // East of UTC, where local midnight is on the UTC day before, reopening and OK keep the date.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of("Asia/Tokyo")))
        rule.onNodeWithText(deadline.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))).performClick()
        rule.onNodeWithContentDescription("Switch to text input mode", substring = true).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Add").assertIsNotEnabled()
        // The second text field is days needed: 3 with a deadline three days away puts the do date
        // 3 days before it, which is today.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("3")
        rule.onNodeWithText("Add").performClick()
        waitForPart("File taxes")
        waitForFile(file) { it.size == 1 }
        val added = tasksIn(file).single()
        assertTrue(added.isDeadlineTask)
        // The deadline comes back unshifted after both zone changes.
        assertEquals(deadline, added.deadline)
        assertEquals(3, added.daysNeeded)
        assertEquals(today, added.doDate)
        assertEquals("Today", added.timeHorizon)
    }

    @Test
    fun completingATaskMarksItDoneInTheFile() {
        val file = providedTaskFile(tasksJson(task("a"), task("b")))
        launchApp()
        rule.waitForText("Task a")
        rule.onNodeWithText("Task a").performClick()
        waitUntilGone("Task a")
        // Only task a's isCompleted flips; b stays open and stays listed.
        waitForFile(file) { tasks -> tasks.single { it.id == "a" }.isCompleted }
        assertFalse(tasksIn(file).single { it.id == "b" }.isCompleted)
        rule.onNodeWithText("Task b").assertExists()
    }

    @Test
    fun swipingMovesATaskButADeadlineTaskKeepsItsHorizon() {
        val file = providedTaskFile(tasksJson(task("a"), deadlineTask("d", today.plusDays(1))))
        launchApp()
        rule.waitForText("Task a")
        rule.onNodeWithText("Task a").performTouchInput { swipeRight() }
        waitUntilGone("Task a")
        // The file keeps the order a then d, so the horizons read ThisWeek for the swiped task and
        // Today for the deadline task.
        waitForFile(file) { tasks -> tasks.map { it.timeHorizon } == listOf("ThisWeek", "Today") }
        rule.onNodeWithText("Task d", substring = true).performTouchInput { swipeRight() }
        // Runs a second of main-looper work, so any move the swipe started would reach the screen
        // and the file before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithText("Task d", substring = true).assertExists()
        assertEquals(listOf("ThisWeek", "Today"), tasksIn(file).map { it.timeHorizon })
    }

    @Test
    fun aMalformedTaskFileKeepsTheTasksInMemory() {
        val file = providedTaskFile(tasksJson(task("a"), task("b")))
        launchApp()
        rule.waitForText("Task a")
        // Breaks the file while the app is running.
        file.writeText("{ not json")
        // Lets the file poll run and read the broken content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithText("Task b").assertExists()
        rule.onNodeWithText("Task a").performClick()
        waitUntilGone("Task a")
        // Completing a task rewrites the whole file from memory, so both tasks return as valid
        // JSON.
        waitForFile(file) { tasks -> tasks.map { it.id to it.isCompleted } == listOf("a" to true, "b" to false) }
    }

    @Test
    fun startMigratesTheOldDatabaseAndSetsDeadlineHorizons() {
        val file = providedTaskFile(tasksJson())
        app.openOrCreateDatabase("task_database", 0, null).use {
            it.execSQL("CREATE TABLE tasks (id TEXT, title TEXT, timeHorizon TEXT, isCompleted INTEGER, isDeadlineTask INTEGER, deadline TEXT, doDate TEXT)")
            it.execSQL("INSERT INTO tasks VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("old", "Task old", "Today", 0, 0, null, null))
            // d has its deadline and do date today; past is due tomorrow with a do date four days
            // ago. Both are stored on ThisLife.
            it.execSQL("INSERT INTO tasks VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("d", "Task d", "ThisLife", 0, 1, "$today", "$today"))
            it.execSQL("INSERT INTO tasks VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf("past", "Task past", "ThisLife", 0, 1, "${today.plusDays(1)}", "${today.minusDays(4)}"))
        }
        launchApp()
        rule.waitForText("Task old")
        waitForPart("Task d")
        waitForPart("Task past")
        // Both deadline tasks land on Today because their do dates are today or earlier.
        waitForFile(file) { tasks -> tasks.map { it.id to it.timeHorizon } == listOf("old" to "Today", "d" to "Today", "past" to "Today") }
        assertFalse(app.getDatabasePath("task_database").exists())
    }

    @Test
    fun anOutsideEditOfTheFileShowsUp() {
        val file = providedTaskFile(tasksJson(task("a")))
        launchApp()
        rule.waitForText("Task a")
        file.writeText(tasksJson(task("a"), task("outside")))
        // Two seconds of main-looper time let the poll notice the new content without a relaunch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForText("Task outside")
    }
}
