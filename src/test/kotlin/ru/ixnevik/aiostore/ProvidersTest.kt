/*
 * Tests the providers and helpers that Koin builds, without launching the activity. It covers the
 * launcher version gate, how repository items are matched with installed ones, details loading and
 * file names from URIs.
 */
package ru.ixnevik.aiostore

import android.net.Uri
import host.Host
import host.Launcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import ru.ixnevik.aiostore.lib.Saf
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.provider.IncompatibleProviderException
import ru.ixnevik.aiostore.provider.checkProvider
import ru.ixnevik.aiostore.provider.profiles.ProfilesRepoHelper
import ru.ixnevik.aiostore.provider.scripts.ScriptsRepoHelper
import ru.ixnevik.aiostore.state.EventHandler
import ru.ixnevik.aiostore.state.ScriptDetails
import ru.ixnevik.aiostore.state.savedState

/** The app's providers and helpers as Koin builds them, against the launcher and repository stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    @get:Rule(order = 0)
    val newProcess = NewProcess()

    @get:Rule(order = 1)
    val host = Host()

    /**
     * Fetches any dependency from the global Koin context.
     */
    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    private fun launcherVersionPasses(version: String): Boolean {
        // Resets process-wide state first, because the version check is remembered, then installs
        // a launcher of the given version. Any failure other than IncompatibleProviderException
        // fails the test.
        NewProcess().apply { before() }
        Launcher.install(host.context, host.repository.host, version)
        return runCatching { runBlocking { checkProvider("5.7.4") } }
            .onFailure { assertTrue(it is IncompatibleProviderException) }.isSuccess
    }

    @Test
    fun checkProviderComparesVersionsPartByPart() {
        // Parts compare as numbers: 5.10 passes because 10 > 7, while 5.7 and 5.7.3-beta fall
        // short of 5.7.4.
        assertTrue(launcherVersionPasses("5.10"))
        assertTrue(launcherVersionPasses("5.7.4"))
        assertFalse(launcherVersionPasses("5.7"))
        assertFalse(launcherVersionPasses("5.7.3-beta"))
    }

    @Test
    fun repositoryScriptsDropTestScriptsAndAreOutdatedOnlyWhenInstalledAndOlder() {
        Launcher.scripts.put("127.0.0.1:apps-drawer.lua", "-- version = \"new\"\n", enabled = true, external = true)
        val scripts = runBlocking { get<ScriptsRepoHelper>().getScriptsFromRemoteRepo() }.associateBy { it.file }
        assertFalse("zzz-test-widget.lua" in scripts)
        assertTrue(scripts.getValue("weather.lua").isOutdated)
        assertFalse(scripts.getValue("google-search.lua").isOutdated)
        assertFalse(scripts.getValue("clock.lua").isOutdated)
        // An unparsable installed version is not outdated.
        val drawer = scripts.getValue("apps-drawer.lua")
        assertTrue(drawer.isInstalled && drawer.isEnabled && !drawer.isOutdated)
    }

    @Test
    fun repositoryProfilesMatchInstalledOnesByName() {
        // Light is installed as version beta, which the helper does not treat as older than the
        // repository's.
        Launcher.profiles.put("light.zip", mapOf("label" to "Light", "version" to "beta"), enabled = false)
        val profiles = runBlocking { get<ProfilesRepoHelper>().getProfilesFromRemoteRepo() }.associateBy { it.name }
        assertTrue(profiles.getValue("Dark").run { isInstalled && isEnabled && isOutdated })
        assertTrue(profiles.getValue("Light").run { isInstalled && !isOutdated })
        // Expected true while Dark is installed and outdated.
        assertTrue(runBlocking { get<ProfilesRepoHelper>().checkForUpdates() })
    }

    @Test
    fun detailsKeepTheChangelogOrTheScreenshotWhenTheOtherFails() {
        val handler = get<EventHandler>()
        // showScriptDetails suspends, so it runs through offMain; each call starts from savedState
        // and unwraps the Loaded details.
        fun details(file: String) = offMain { handler.showScriptDetails(savedState, Script(file)) }
            .let { (it.scriptDetailsOpened as ScriptDetails.Loaded).script.additionalInfo!! }
        details("weather.lua").let {
            // weather.lua has a changelog but no screenshot, and google-search.lua the reverse, so
            // one missing part does not drop the other.
            assertEquals("Version 1.1\n- Wind speed", it.changelog)
            assertNull(it.screenshot)
        }
        details("google-search.lua").let {
            assertEquals("", it.changelog)
            assertNotNull(it.screenshot)
        }
    }

    @Test
    fun fileNameFallsBackToTheLastPathSegment() {
        val saf = Saf(host.context)
        // A file URI and a content URI that no provider answers both fall back to the path's last
        // segment.
        assertEquals("x.lua", runBlocking { saf.getFileName(Uri.parse("file:///sdcard/Download/x.lua")) })
        assertEquals("y.lua", runBlocking { saf.getFileName(Uri.parse("content://nobody.here/docs/y.lua")) })
    }
}
