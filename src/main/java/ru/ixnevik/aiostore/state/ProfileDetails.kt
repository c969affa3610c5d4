/*
 * Tracks the profile details view: nothing open, a profile still loading, or a loaded profile.
 */
package ru.ixnevik.aiostore.state

import ru.ixnevik.aiostore.model.Profile

sealed class ProfileDetails {
    data object None : ProfileDetails()
    data class Loading(val profile: Profile) : ProfileDetails()
    data class Loaded(val profile: Profile) : ProfileDetails()
}
