/*
 * Defines the four app pages as singleton objects, each with a label string resource and a
 * distinct text name, grouped by the marker interfaces below.
 */
package ru.ixnevik.aiostore.state

import ru.ixnevik.aiostore.R

sealed class Page(val labelResId: Int, val name: String) {
    /**
     * Marker interfaces let code check whether a page belongs to the script group or the profile
     * group, for example with an is-check.
     */
    sealed interface Scripts
    sealed interface Profiles

    data object RepositoryScripts : Page(
        R.string.repository_scripts,
        "repo_scripts"
    ), Scripts

    data object InstalledScripts : Page(
        R.string.installed_scripts,
        "installed_scripts"
    ), Scripts

    data object RepositoryProfiles : Page(
        R.string.repository_profiles,
        "repo_profiles"
    ), Profiles

    data object InstalledProfiles : Page(
        R.string.installed_profiles,
        "installed_profiles"
    ), Profiles
}
