/*
 * Checks the profile pages end to end against the host's Launcher, whose profile rows and call log
 * the tests read after each action. Two small classes rerun the app with an older launcher and
 * with none.
 */
package ru.ixnevik.aiostore

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import host.Launcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixnevik.aiostore.state.ProfileDetails

class ProfilesTest : AppTest() {
    /**
     * The Launcher's profile rows, each read by column name.
     */
    private val profiles get() = Launcher.profiles.rows.values

    /**
     * Null when no row has that label, which the delete test relies on.
     */
    private fun profile(label: String) = profiles.firstOrNull { it["label"] == label }

    @Test
    fun installedProfilesIncludeTheSetupSavedOnce() {
        loaded()
        openPage("Installed profiles")
        text("AIO Store auto saved")
        text("Dark")
        openPage("Repository profiles")
        openPage("Installed profiles")
        // Switching pages away and back must not dump the launcher's profiles a second time.
        assertEquals(1, Launcher.profiles.calls.count { it.startsWith("dump") })
    }

    @Test
    fun repositoryProfilesShowThumbnailsAndTheirState() {
        loaded()
        openPage("Repository profiles")
        control("Dark", "Update").assertIsDisplayed()
        control("Light", "Install").assertIsDisplayed()
        // Thumbnails land in the cache folder under the zip's name with a webp extension, which is
        // where the card reads them.
        assertTrue(File(host.context.cacheDir, "light.webp").isFile)
        assertTrue(File(host.context.cacheDir, "dark.webp").isFile)
    }

    @Test
    fun installsAndUpdatesRepositoryProfiles() {
        loaded()
        openPage("Repository profiles")
        control("Light", "Install").performClick()
        waitFor { profile("Light")?.get("fileName") == "light.zip" }
        control("Dark", "Update").performClick()
        waitFor { profile("Dark")?.get("version") == "1.1" }
        // runCatching turns a failed assertion into a retry until both cards have recomposed as
        // installed.
        waitFor { runCatching { control("Dark", "Installed").assertExists(); control("Light", "Installed").assertExists() }.isSuccess }
    }

    @Test
    fun activatesOneProfileAtATime() {
        loaded()
        openPage("Installed profiles")
        compose.onNode(card("AIO Store auto saved")).onChildren().filterToOne(hasText("Activate")).performClick()
        // Activating one profile sets its isEnabled to true and Dark's to false, and Dark's card
        // shows Activate again.
        waitFor { profile("AIO Store auto saved")!!["isEnabled"] == "true" }
        assertEquals("false", profile("Dark")!!["isEnabled"])
        waitFor { runCatching { compose.onNode(card("Dark")).onChildren().filterToOne(hasText("Activate")).assertExists() }.isSuccess }
    }

    @Test
    fun deletesAProfileAfterConfirming() {
        loaded()
        openPage("Installed profiles")
        trash("Dark").performClick()
        text("Delete this profile?")
        text("Yes").performClick()
        gone("Dark")
        assertEquals(null, profile("Dark"))
    }

    @Test
    fun tapShowsProfileChangelogAndScreenshots() {
        loaded()
        openPage("Repository profiles")
        compose.onNode(card("Dark")).performClick()
        text("- Darker cards", substring = true)
        // The Loaded details hold the same profile with its additionalInfo, here two screenshots.
        val details = state.profileDetailsOpened as ProfileDetails.Loaded
        assertEquals(2, details.profile.additionalInfo!!.screenshots.size)
    }

    @Test
    fun tellsHowToPublishAProfile() {
        loaded()
        openPage("Repository profiles")
        text("How to publish your profile").performClick()
        text("send the file", substring = true)
        text("OK").performClick()
        gone("OK")
    }
}

class OldLauncherTest : AppTest(launcherVersion = "5.7") {
    @Test
    fun profilesNeedLauncher574() {
        loaded()
        text("Installed scripts").performClick()
        text("Installed profiles").performClick()
        toast("Required AIO Launcher version ≥ 5.7.4")
        assertTrue(Launcher.profiles.calls.isEmpty())
    }
}

class NoLauncherTest : AppTest(withLauncher = false) {
    @Test
    fun tellsTheLauncherIsMissing() {
        text("AIO Launcher is not installed", substring = true).assertIsDisplayed()
        Launcher.install(host.context, host.repository.host)
        // Dropping to CREATED and back to RESUMED after installing the launcher is expected to
        // bring up the scripts list.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        text("Calendar")
    }
}
