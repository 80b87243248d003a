/*
 * Runs the alignment flow end to end under Robolectric. Each test writes a tasks.json, opens home,
 * starts the flow with a long press on "Today", and drives it through the UI. Results are checked
 * by decoding the file on disk again until the expected tasks appear, not by inspecting in-memory
 * state. The flow goes from This Life down to Today, with one prompt per step, and a final Next
 * closes it.
 */
package com.talvovio.entropysdefiance

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.talvovio.entropysdefiance.data.TaskData
import com.talvovio.entropysdefiance.data.TasksFileJson
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AlignmentTest {
    /**
     * The rule is empty because `launchApp()` starts the activity itself, and the rule only finds
     * and waits on its compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * This is the This Life step's prompt. It is used as the sign that alignment has opened at its
     * first step.
     */
    private val lifePrompt = "Consider your life goals. What do you want to accomplish?"

    /**
     * `ignoreUnknownKeys` lets the test read only the fields of `TaskData` it needs, even if the
     * app writes extra keys to the file.
     */
    private fun File.tasks(): List<TaskData> =
        Json { ignoreUnknownKeys = true }.decodeFromString<TasksFileJson>(readText()).tasks

    /**
     * Each poll first waits for the UI to go idle and then re-reads the whole file. This gives the
     * app's asynchronous save up to 5 seconds to land before the check fails.
     */
    private fun File.waitFor(check: (List<TaskData>) -> Boolean) = rule.waitUntil(5_000) { rule.waitForIdle(); check(tasks()) }

    /** Home with [json] as tasks.json, then a long press on the header's calendar area. */
    private fun startAlignment(json: String = """{"version":1,"tasks":[]}"""): File {
        // Returns the tasks.json file seeded with `json`. Later checks read that same file to see
        // what the app saved.
        val file = returningUser(json)
        launchApp()
        rule.waitForText("Today")
        // The long press on "Today" opens alignment, while a plain tap on it is used elsewhere to
        // open the calendar app.
        rule.onNodeWithText("Today").performTouchInput { longClick() }
        rule.waitForText(lifePrompt)
        return file
    }

    private fun next() = rule.onNodeWithContentDescription("Next").performClick()

    @Test
    fun longPressOnCalendarAreaStartsAlignmentAtThisLife() {
        startAlignment(
            """{"version":1,"tasks":[{"id":"a","title":"Learn piano","timeHorizon":"ThisLife"},""" +
                """{"id":"b","title":"Write report","timeHorizon":"Today"}]}"""
        )
        // The test expects to find only This Life tasks on the first step. "Write report", with
        // horizon Today, must not be listed there yet.
        rule.onNodeWithText("ALIGNMENT").assertExists()
        rule.onNodeWithText("This Life").assertExists()
        rule.waitForText("Learn piano")
        rule.onNodeWithText("Write report").assertDoesNotExist()
    }

    @Test
    fun nextStepsDownToTodayThenEndsAndCloseCancels() {
        startAlignment()
        // There are four Next presses, and each should reveal the prompt of the next horizon:
        // year, month, week and day.
        listOf(
            "What are your goals for this year that align with your life vision?",
            "What monthly objectives will move you toward your yearly goals?",
            "What can you accomplish this week to progress on your monthly objectives?",
            "What specific tasks can you do today to advance your weekly goals?"
        ).forEach { prompt ->
            next()
            rule.waitForText(prompt)
        }
        // A fifth Next on the Today step ends the flow. The "Actions" button shows that home is
        // back.
        next()
        // The test waits for zero nodes and does not assert `assertDoesNotExist` at once, because
        // closing may still be animating when Next returns.
        rule.waitUntil(5_000) { rule.onAllNodesWithTextCount("ALIGNMENT") == 0 }
        rule.onNodeWithContentDescription("Actions").assertExists()

        // Again from This Life; Close leads home.
        rule.onNodeWithText("Today").performTouchInput { longClick() }
        rule.waitForText(lifePrompt)
        // Close ends the flow from any step, here the first one, with the same result as finishing
        // it.
        rule.onNodeWithContentDescription("Close Alignment").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithTextCount("ALIGNMENT") == 0 }
        rule.onNodeWithContentDescription("Actions").assertExists()
    }

    // A phone-sized screen: on Robolectric's default 470dp one the date picker's OK row falls off.
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun alignmentAddsRegularAndDeadlineTasks() {
        val file = startAlignment()
        rule.onNodeWithContentDescription("Add Task").performClick()
        // The text field is found by its "Task" label together with the set-text action. This
        // keeps the match off plain "Task" labels elsewhere on screen.
        rule.onNode(hasSetTextAction() and hasText("Task")).performTextInput("See Japan")
        rule.onNodeWithText("Add").performClick()
        // With no horizon chosen, a task added on the first step is expected to be saved with
        // horizon `ThisLife`.
        file.waitFor { tasks -> tasks.any { it.title == "See Japan" && it.timeHorizon == "ThisLife" } }

        rule.onNodeWithContentDescription("Add Task").performClick()
        rule.onNode(hasSetTextAction() and hasText("Task")).performTextInput("Tax return")
        rule.onNodeWithText("Deadline").performClick()
        rule.onNodeWithText("Select deadline").performClick()
        // The date picker labels today's day with a "Today, " prefix, so a substring match selects
        // today whatever the date.
        rule.onNode(hasText("Today, ", substring = true)).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNode(hasSetTextAction() and hasText("Days needed")).performTextInput("1")
        rule.onNodeWithText("Add").performClick()
        // The test expects a deadline of today with one day needed to give a do date of yesterday.
        // For example, a deadline of 10 March and 1 day needed gives 9 March.
        val today = LocalDate.now()
        file.waitFor { tasks ->
            tasks.any {
                it.title == "Tax return" && it.isDeadlineTask && it.deadline == today &&
                    it.daysNeeded == 1 && it.doDate == today.minusDays(1)
            }
        }
    }

    @Test
    fun alignmentEditsMovesAndDeletesTasks() {
        val file = startAlignment(
            """{"version":1,"tasks":[{"id":"a","title":"Learn piano","timeHorizon":"ThisLife"},""" +
                """{"id":"b","title":"Old idea","timeHorizon":"ThisYear"}]}"""
        )
        rule.onNodeWithText("Learn piano").performClick()
        // This is the only text field while the edit dialog is open, so `hasSetTextAction` alone
        // is enough to find it.
        rule.onNode(hasSetTextAction()).performTextReplacement("Learn the piano")
        rule.onNodeWithText("Update").performClick()
        file.waitFor { tasks -> tasks.single { it.id == "a" }.title == "Learn the piano" }

        rule.onNodeWithContentDescription("Move Task").performClick()
        // Moving task "a" to This Month takes it off the This Life step. The next step, This Year,
        // therefore shows only "Old idea".
        rule.onNodeWithText("This Month").performClick()
        file.waitFor { tasks -> tasks.single { it.id == "a" }.timeHorizon == "ThisMonth" }

        next()
        rule.waitForText("Old idea")
        // "Old idea" is the only task on the This Year step, so a single "Delete Task" node
        // exists. Afterwards the file should hold only "a".
        rule.onNodeWithContentDescription("Delete Task").performClick()
        file.waitFor { tasks -> tasks.map { it.id } == listOf("a") }
    }
}

/**
 * Counts the nodes that carry `text` without asserting anything, so a `waitUntil` can poll for the
 * count to reach zero.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(hasText(text)).fetchSemanticsNodes().size
