package com.talvovio.entropysdefiance

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.talvovio.stubs.CalendarProviderStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): plays the host's part only. It sets
 * up a fresh install with the host's stand-ins (a calendar holding one event), starts MainActivity, draws its window to target/start.png and prints the
 * texts on screen. Its name is outside the test patterns, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        storeSettings()
        CalendarProviderStub.register().apply {
            val now = System.currentTimeMillis()
            addEvent(addCalendar("Personal"), "Dentist", now + 3_600_000, now + 7_200_000)
        }
        val scenario = launchApp()
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen texts:")
        texts(rule.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        println("Screenshot: target/start.png")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}
