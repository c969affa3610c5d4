/*
 * Tests pure rules without Robolectric: version comparison, repository:file name splitting and
 * changelog trimming. It also covers how EventHandler filters and searches a fixed list of scripts
 * and profiles, each built on the default savedState.
 */
package ru.ixnevik.aiostore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixnevik.aiostore.extensions.formatChangeLog
import ru.ixnevik.aiostore.functions.isVersionNewer
import ru.ixnevik.aiostore.model.Profile
import ru.ixnevik.aiostore.model.Script
import ru.ixnevik.aiostore.provider.RepoAndFile
import ru.ixnevik.aiostore.provider.parseFileName
import ru.ixnevik.aiostore.state.EventHandler
import ru.ixnevik.aiostore.state.Filter
import ru.ixnevik.aiostore.state.Page
import ru.ixnevik.aiostore.state.savedState

/** The rules beneath the jobs that need no Android: versions, names, changelogs, filters, search. */
class RulesTest {
    @Test
    fun isVersionNewerComparesMajorMinorPatchAndBetas() {
        // Versions compare part by part as numbers, so 1.2.10 beats 1.2.9, and a release beats its
        // own beta.
        assertTrue(isVersionNewer("1.2.1", "1.2.0"))
        assertTrue(isVersionNewer("1.2.10", "1.2.9"))
        assertFalse(isVersionNewer("1.2.0", "1.3.0"))
        assertFalse(isVersionNewer("2.0.1", "2.0.1"))
        assertTrue(isVersionNewer("1.2.0", "1.2.0-beta3"))
        assertFalse(isVersionNewer("1.2.0-beta1", "1.2.0-beta2"))
        // A missing patch counts as the highest one.
        assertTrue(isVersionNewer("1.2", "1.2.5"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun isVersionNewerRefusesAMalformedVersion() {
        // A leading letter makes the version malformed.
        isVersionNewer("v1", "1.0")
    }

    @Test
    fun parseFileNameSplitsTheRepoAtTheFirstColon() {
        // Without a colon the repository is empty. With several colons only the first splits, so
        // a:b:c gives repository a and file b:c.
        assertEquals(RepoAndFile("", "clock.lua"), parseFileName("clock.lua"))
        assertEquals(RepoAndFile("127.0.0.1", "clock.lua"), parseFileName("127.0.0.1:clock.lua"))
        assertEquals(RepoAndFile("a", "b:c"), parseFileName("a:b:c"))
    }

    @Test
    fun formatChangeLogCutsLongTextAndDropsBlankLines() {
        // Blank and whitespace-only lines are dropped, and 450 characters are cut to 400 plus an
        // ellipsis. Twelve lines become ten lines plus a line holding only the ellipsis.
        assertEquals("a\nb", "a\n\n  \nb\n".formatChangeLog())
        assertEquals("x".repeat(400) + "…", "x".repeat(450).formatChangeLog())
        val lines = (1..12).joinToString("\n") { "line $it" }.formatChangeLog().split("\n")
        assertEquals(11, lines.size)
        assertEquals("…", lines.last())
    }

    /**
     * Built directly, since the methods under test only take and return state.
     */
    private val handler = EventHandler()

    /**
     * Each script covers one kind: w.lua has no type and counts as a widget, and the others are a
     * drawer, a search and a module.
     */
    private val scripts = listOf(
        Script("w.lua", "Weather", isInstalled = true, isEnabled = true, isOutdated = true),
        Script("d.lua", "Drawer apps", type = "drawer", isInstalled = true),
        Script("s.lua", "Search web", type = "search"),
        Script("m.lua", "Module", type = "module", isEnabled = true),
    )

    private fun names(list: List<Script>) = list.map { it.name }

    @Test
    fun scriptFiltersKeepTheirKindSortedByName() {
        val state = savedState.copy(page = Page.RepositoryScripts, allScripts = scripts)
        // changeFilter returns a new state whose visibleScripts hold the chosen kind, sorted by
        // name.
        fun filtered(filter: Filter) = names(handler.changeFilter(state, filter).visibleScripts)
        assertEquals(listOf("Drawer apps", "Module", "Search web", "Weather"), filtered(Filter.All))
        assertEquals(listOf("Drawer apps", "Weather"), filtered(Filter.Installed))
        assertEquals(listOf("Module", "Weather"), filtered(Filter.Enabled))
        assertEquals(listOf("Search web"), filtered(Filter.Search))
        assertEquals(listOf("Drawer apps"), filtered(Filter.Drawer))
        assertEquals(listOf("Weather"), filtered(Filter.Widgets))
        assertEquals(listOf("Weather"), filtered(Filter.Updates))
    }

    @Test
    fun profileFiltersNarrowOnlyByState() {
        val profiles = listOf(
            Profile("b.zip", "blue", "", "", "1.0", isInstalled = true, isOutdated = true),
            Profile("a.zip", "amber", "", "", "1.0", isEnabled = true),
        )
        val state = savedState.copy(page = Page.RepositoryProfiles, allProfiles = profiles)
        fun filtered(filter: Filter) = handler.changeFilter(state, filter).visibleProfiles.map { it.name }
        assertEquals(listOf("amber", "blue"), filtered(Filter.All))
        // Widgets leaves profiles unfiltered, while Updates keeps the outdated ones and Enabled
        // the enabled ones.
        assertEquals(listOf("amber", "blue"), filtered(Filter.Widgets))
        assertEquals(listOf("blue"), filtered(Filter.Updates))
        assertEquals(listOf("amber"), filtered(Filter.Enabled))
    }

    @Test
    fun searchIgnoresCaseAndPutsNamePrefixesFirst() {
        val state = savedState.copy(allScripts = scripts + Script("x.lua", "search tools", description = "Find"))
        // Matching ignores case. search finds both names starting with it, APPS finds Drawer apps
        // from inside the name, and the query is kept as searchString.
        val found = handler.search(state, "search")
        assertEquals(listOf("search tools", "Search web"), names(found.visibleScripts))
        assertEquals("search", found.searchString)
        assertEquals(listOf("Drawer apps"), names(handler.search(state, "APPS").visibleScripts))
    }
}
