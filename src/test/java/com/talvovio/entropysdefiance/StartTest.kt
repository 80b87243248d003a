/*
 * Checks which screen a launch opens: the welcome page on a fresh install and home for a returning
 * user.
 */
package com.talvovio.entropysdefiance

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun freshInstallShowsTheWelcomePage() {
        // Clears stored settings, so nothing marks the tutorial done.
        storeSettings()
        launchApp()
        rule.waitForText("Entropy's Defiance")
        rule.onNodeWithText("A launcher for the finite hours of your life.").assertExists()
        rule.onNodeWithText("Skip").assertExists()
    }

    @Test
    fun returningUserStartsOnHome() {
        // The tutorial is done and a task file is stored.
        returningUser()
        launchApp()
        rule.waitForText("Today")
    }
}
