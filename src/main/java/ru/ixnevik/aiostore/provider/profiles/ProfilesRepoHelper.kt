/*
 * Merges the profiles installed in the app with the remote repository index, marking each remote
 * entry as installed, enabled or outdated by matching names and comparing versions. Installing
 * downloads the profile zip from the repository and hands it to the app provider. The other
 * actions pass straight through to one provider. Both providers are resolved lazily through Koin.
 */
package ru.ixnevik.aiostore.provider.profiles

import android.content.Context
import android.graphics.Bitmap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.ixnevik.aiostore.functions.isVersionNewer
import ru.ixnevik.aiostore.model.Profile

class ProfilesRepoHelper(private val context: Context) : KoinComponent {
    private val appProvider by inject<ProfilesAppProvider>()
    private val repoProvider by inject<ProfilesRepoProvider>()

    suspend fun getProfilesFromApp(): List<Profile> {
        return appProvider.getAll()
    }

    suspend fun getProfilesFromRemoteRepo(): List<Profile> {
        val storeProfiles = repoProvider.getIndex()
        val appProfiles = appProvider.getAll()
        // Thumbnails are cached as a side effect of every listing, so checkForUpdates triggers
        // this fetch too.
        repoProvider.fetchThumbnailsToCache()
        return storeProfiles.map { storeProfile ->
            val appProfile = appProfiles.find { it.name == storeProfile.name }
            storeProfile.copy(
                isInstalled = appProfile != null,
                isEnabled = appProfile?.isEnabled ?: false,
                isOutdated = appProfile != null && isOutdated(storeProfile.version, appProfile.version)
            )
        }
    }

    /**
     * Rebuilds the whole merged list just to answer yes or no.
     */
    suspend fun checkForUpdates(): Boolean {
        return getProfilesFromRemoteRepo().any { it.isOutdated }
    }

    suspend fun install(profile: Profile) {
        appProvider.install(profile, repoProvider.getProfileZip(profile.file))
    }

    suspend fun remove(profile: Profile) {
        appProvider.remove(profile)
    }

    suspend fun toggle(profile: Profile, state: Boolean) {
        appProvider.toggle(profile, state)
    }

    suspend fun dump(label: String, description: String) {
        appProvider.dump(label, description)
    }

    suspend fun getChangelog(profileZipFileName: String): String {
        return repoProvider.getChangelog(profileZipFileName)
    }

    suspend fun getScreenshots(profileZipFileName: String): List<Bitmap> {
        return repoProvider.getScreenshots(profileZipFileName)
    }

    /**
     * Any parse failure counts as not outdated, so a malformed version never reports an update.
     */
    private fun isOutdated(extProfileVersion: String, intProfileVersion: String): Boolean {
        return try {
            isVersionNewer(extProfileVersion, intProfileVersion)
        } catch (e: Exception) {
            false
        }
    }
}
