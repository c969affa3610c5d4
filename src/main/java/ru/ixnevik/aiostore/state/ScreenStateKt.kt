@file:JvmName("ScreenStateKt")

package ru.ixnevik.aiostore.state

/**
 * Top-level mutable start value: home screen, installed scripts tab, no filter, empty lists and
 * nothing open, so a fresh screen shows an empty installed list until data loads.
 */
var savedState = ScreenState(
    launcherInstalled = true,
    screen = "home",
    page = Page.InstalledScripts,
    filter = Filter.All,
    allScripts = emptyList(),
    visibleScripts = emptyList(),
    allProfiles = emptyList(),
    visibleProfiles = emptyList(),
    searchOpened = false,
    searchString = "",
    installOwnScriptClicked = false,
    scriptDetailsOpened = ScriptDetails.None,
    profileDetailsOpened = ProfileDetails.None,
    refreshing = false,
    updatesAvailable = false,
    dialog = null,
    error = null
)
