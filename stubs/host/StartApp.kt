// The README's start: MainActivity under Robolectric with the launcher, repository and document
// picker stand-ins, run until its first screen has loaded; prints the texts on the screen and writes
// a screenshot to target/start.png. Not a test of the app: it asserts nothing.
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher=false]
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import host.Host
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.ixnevik.aiostore.MainActivity
import ru.ixnevik.aiostore.state.EventProcessor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class StartApp {
    @get:Rule(order = 0)
    val host = Host(withLauncher = System.getProperty("launcher") != "false")

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val state = GlobalContext.get().get<EventProcessor>().state
        runCatching {
            compose.waitUntil(20_000) {
                ShadowLooper.idleMainLooper()
                !state.value.launcherInstalled || state.value.allScripts.isNotEmpty() && !state.value.refreshing
            }
        }
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }

        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
