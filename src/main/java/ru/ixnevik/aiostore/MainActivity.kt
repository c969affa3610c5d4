package ru.ixnevik.aiostore

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity

/**
 * An AppCompat activity, so the night mode that EventHandler sets through AppCompatDelegate applies.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole screen is the AioStoreApp composable, set again whenever the activity is
        // recreated.
        setContent { AioStoreApp() }
    }
}
