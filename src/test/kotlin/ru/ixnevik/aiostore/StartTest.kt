package ru.ixnevik.aiostore

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutLauncherTellsItIsMissing() {
        compose.waitForIdle()
        compose.onNodeWithText("AIO Launcher is not installed", substring = true).assertIsDisplayed()
    }
}
