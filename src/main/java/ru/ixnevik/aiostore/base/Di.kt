/*
 * Declares the Koin dependency graph as two modules. coreModule holds app-wide singletons, most
 * built from the Android context, plus one shared HTTP client. eventProcessorModule is kept apart
 * because EventProcessor needs a NavController, which callers must supply as an injection
 * parameter.
 */
package ru.ixnevik.aiostore.base

import androidx.navigation.NavController
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import ru.ixnevik.aiostore.Settings
import ru.ixnevik.aiostore.lib.Net
import ru.ixnevik.aiostore.provider.profiles.ProfilesAppProvider
import ru.ixnevik.aiostore.provider.profiles.ProfilesRepoHelper
import ru.ixnevik.aiostore.provider.profiles.ProfilesRepoProvider
import ru.ixnevik.aiostore.provider.scripts.ScriptsAppProvider
import ru.ixnevik.aiostore.provider.scripts.ScriptsRepoHelper
import ru.ixnevik.aiostore.provider.scripts.ScriptsRepoProvider
import ru.ixnevik.aiostore.state.EventHandler
import ru.ixnevik.aiostore.state.EventProcessor

val coreModule = module {
  single { Net(androidContext()) }

  single { Settings(androidContext()) }

  single { ScriptsRepoHelper(androidContext()) }
  single { ScriptsAppProvider(androidContext()) }
  single { ScriptsRepoProvider() }

  single { ProfilesRepoHelper(androidContext()) }
  single { ProfilesAppProvider(androidContext()) }
  single { ProfilesRepoProvider() }

  single { EventHandler() }

  single { createOkHttpClient() }
}

/**
 * Being a single, EventProcessor is built on the first resolution only, with the NavController
 * passed then; later lookups return that same instance and ignore any newly passed controller.
 */
val eventProcessorModule = module {
  // The NavController is looked up by type among the injection parameters
  single { params -> EventProcessor(params.get<NavController>()) }
}

/**
 * With retries on connection failure turned off, a failed connection reaches the caller as an
 * error rather than being silently retried.
 */
private fun createOkHttpClient(): OkHttpClient =
  OkHttpClient
    .Builder()
    .retryOnConnectionFailure(false)
    .build()
