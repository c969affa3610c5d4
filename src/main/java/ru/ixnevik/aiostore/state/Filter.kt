/*
 * Defines the fixed set of list filters, each pairing a string resource for its label with a
 * lowercase name; as a sealed class, these seven objects are the only Filter values.
 */
package ru.ixnevik.aiostore.state

import androidx.annotation.StringRes
import ru.ixnevik.aiostore.R

sealed class Filter(@StringRes val labelResId: Int, val name: String) {
    data object All : Filter(R.string.all, "all")

    data object Installed : Filter(R.string.installed, "installed")

    data object Enabled : Filter(R.string.enabled, "enabled")

    data object Updates : Filter(R.string.updates, "updates")

    data object Drawer : Filter(R.string.drawer, "drawer")

    data object Widgets : Filter(R.string.widgets, "widgets")

    data object Search: Filter(R.string.search, "search")
}
