package com.talvovio.entropysdefiance

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshInstallShowsTheWelcomePage() {
        rule.waitUntil(5_000) { rule.onAllNodesWithTextExists("Entropy's Defiance") }
        rule.onNodeWithText("A launcher for the finite hours of your life.").assertExists()
        rule.onNodeWithText("Skip").assertExists()
    }
}
