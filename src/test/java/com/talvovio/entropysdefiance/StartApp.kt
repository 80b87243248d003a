package com.talvovio.entropysdefiance

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.talvovio.stubs.CalendarProviderStub
import com.talvovio.stubs.FolderDocumentsProvider
import com.talvovio.stubs.registerLaunchableApp
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): plays the host's part only. It sets
 * up a fresh install with the host's stand-ins (a few apps, a calendar holding one event, a folder
 * for the picker), starts MainActivity and goes from the welcome page (Skip) through the storage
 * setup (Choose Folder) to home, printing the texts of each screen and drawing each to a PNG under
 * target/. Its name is outside the test patterns, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        storeSettings()
        registerLaunchableApp(app, "org.example.phone", "org.example.phone.Dialer", "Phone")
        registerLaunchableApp(app, "org.example.camera", "org.example.camera.Camera", "Camera")
        CalendarProviderStub.register().apply {
            val now = System.currentTimeMillis()
            addEvent(addCalendar("Personal"), "Dentist", now + 3_600_000, now + 7_200_000)
        }
        val tree = FolderDocumentsProvider.register(Files.createTempDirectory("tasks").toFile())
        val scenario = launchApp()
        rule.waitForText("Skip")
        show(scenario, "start")
        rule.onNodeWithText("Skip").performClick()
        rule.waitForText("Choose Folder")
        show(scenario, "start-storage")
        rule.onNodeWithText("Choose Folder").performClick()
        rule.waitForIdle()
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
        }
        rule.waitForText("Today")
        show(scenario, "start-home")
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The launcher's window is transparent over the wallpaper: a black one here.
            Canvas(bitmap).apply { drawColor(android.graphics.Color.BLACK) }.let { view.draw(it) }
            File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen texts (target/$name.png):")
        texts(rule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
