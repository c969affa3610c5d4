// The host's part around the app under Robolectric, for the start and the tests: the repository
// stand-in served on this machine and written into the app's repo_url setting (what a user does on
// the Settings screen), the launcher stand-in installed unless asked not to, and the document picker.
package host

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import ru.ixnevik.aiostore.Settings

class Host(
    private val withLauncher: Boolean = true,
    private val launcherVersion: String = Launcher.VERSION,
) : ExternalResource() {
    lateinit var repository: Repository

    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        repository = Repository()
        runBlocking { Settings.getDataStore(context).edit { it[Settings.REPO_URL] = repository.url } }
        if (withLauncher) Launcher.install(context, repository.host, launcherVersion)
        DocumentsProvider.install()
    }

    override fun after() {
        repository.stop()
        // The process ends with the app: the next start begins a new Koin.
        stopKoin()
    }
}
