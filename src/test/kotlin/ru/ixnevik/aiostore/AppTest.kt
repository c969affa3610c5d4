/*
 * Gives every UI test a fresh start and a shared toolkit. NewProcess clears state that outlives a
 * test, Host supplies the launcher and repository, and the compose rule then launches
 * MainActivity. Helpers wait while idling Robolectric's main looper and read the live ScreenState
 * from Koin. They find nodes by text, content description or role, since the bar icons and the
 * delete buttons carry no text.
 */
package ru.ixnevik.aiostore

import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import host.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import host.Launcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.ixnevik.aiostore.state.EventProcessor
import ru.ixnevik.aiostore.state.ScreenState
import ru.ixnevik.aiostore.state.savedState

/**
 * Starts each test as a new process would: the saved screen state, the launcher version check and
 * koin-compose's default scope (the first Koin's, once read) are process-wide.
 */
class NewProcess : ExternalResource() {
    public override fun before() {
        // PRISTINE holds the value savedState had when NewProcess was loaded, before any test
        // changed it.
        savedState = PRISTINE
        // Clears the provider's private checked flag by reflection, so the next launcher version
        // check runs again.
        Class.forName("ru.ixnevik.aiostore.provider.VersionKt").getDeclaredField("checked")
            .apply { isAccessible = true }.setBoolean(null, false)
        // For both composition locals, swaps the cached default holder for a new lazy one around
        // the same factory. The default is then read again from the Koin that the current test
        // starts.
        for (name in listOf("LocalKoinScope", "LocalKoinApplication")) {
            val local = Class.forName("org.koin.compose.KoinApplicationKt").getDeclaredField(name)
                .apply { isAccessible = true }.get(null)
            val factory = Class.forName("org.koin.compose.KoinApplicationKt\$$name\$1").getField("INSTANCE")
                .apply { isAccessible = true }.get(null)
            val holder = Class.forName("androidx.compose.runtime.LazyValueHolder")
                .getConstructor(Function0::class.java).newInstance(factory)
            CompositionLocal::class.java.getDeclaredField("defaultValueHolder")
                .apply { isAccessible = true }.set(local, holder)
        }
    }

    companion object {
        private val PRISTINE = savedState
    }
}

/** Runs the app's suspending work off the main thread, letting the main looper run what it hands back. */
fun <T> offMain(block: suspend () -> T): T {
    // The block runs on the IO dispatcher while this thread idles the main looper every 10 ms, so
    // work it posts to the main thread can finish. After 15 s it fails with IllegalStateException.
    val work = CoroutineScope(Dispatchers.IO).async { block() }
    val end = System.currentTimeMillis() + 15_000
    while (!work.isCompleted) {
        check(System.currentTimeMillis() < end) { "Still working after 15 s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    return runBlocking { work.await() }
}

/** MainActivity as the app joins it, with the host's stand-ins, driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
abstract class AppTest(withLauncher: Boolean = true, launcherVersion: String = Launcher.VERSION) {
    /**
     * Rule orders 0, 1 and 2 make the process reset run first, then Host, and only then the
     * activity launch.
     */
    @get:Rule(order = 0)
    val newProcess = NewProcess()

    @get:Rule(order = 1)
    val host = Host(withLauncher, launcherVersion)

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every read, so it gives the processor's current state rather than a snapshot.
     */
    val state: ScreenState get() = GlobalContext.get().get<EventProcessor>().state.value

    /**
     * Idles the main looper before each check so that posted work advances; waitUntil fails after
     * 15 s.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    /** Waits until the text shows, then returns its node. */
    fun text(text: String, substring: Boolean = false) = compose.run {
        waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text, substring)
    }

    fun gone(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Loaded means the refresh is over and at least one script is known.
     */
    fun loaded() = waitFor { !state.refreshing && state.allScripts.isNotEmpty() }

    fun openPage(label: String) {
        // Clicks the current page's label, then the target label. It then waits until the page
        // label matches and the refresh is over, for example going from Installed scripts to
        // Repository profiles.
        text(compose.activity.getString(state.page.labelResId)).performClick()
        text(label).performClick()
        waitFor { compose.activity.getString(state.page.labelResId) == label && !state.refreshing }
    }

    /** The install, update or installed control on a card. */
    fun control(name: String, label: String) = compose.onNode(card(name)).onChildren().filterToOne(hasContentDescription(label))

    /**
     * The delete button is the card's one clickable child with no text, description or role;
     * filterToOne fails on none or several.
     */
    fun trash(name: String) = compose.onNode(card(name)).onChildren().filterToOne(hasClickAction() and unlabelled)

    /**
     * The floating button is the node with the Button role two levels below the root.
     */
    val fab get() = compose.onNode(button and hasParent(hasParent(isRoot())))

    /** The theme switch (0) and the settings gear (1) in the bottom bar. */
    fun barIcon(index: Int) = compose.onAllNodes(hasClickAction() and unlabelled and hasParent(hasParent(isRoot())))[index]

    fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    companion object {
        val button = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        val unlabelled = SemanticsMatcher("has no text, description or role") {
            listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription, SemanticsProperties.Role)
                .none { key -> key in it.config }
        }
        /**
         * A clickable card merges its children's semantics, so it matches on any of its texts.
         */
        fun card(name: String) = hasText(name) and hasClickAction()
    }
}
