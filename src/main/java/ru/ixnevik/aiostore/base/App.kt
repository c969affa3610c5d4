/*
 * Stores the application Context in a static field before starting Koin with two module sets;
 * reading App.context before onCreate throws, since it is lateinit.
 */
package ru.ixnevik.aiostore.base

import android.app.Application
import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        context = applicationContext

        startKoin {
            androidContext(this@App)
            modules(coreModule)
            modules(eventProcessorModule)
        }
    }

    companion object {
        lateinit var context: Context
    }
}
