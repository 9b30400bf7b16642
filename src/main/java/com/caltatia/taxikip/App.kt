/*
 * Starts Koin once the Application is created, with this Application as the Android context and
 * appModule as its definitions.
 */
package com.caltatia.taxikip

import android.app.Application
import com.caltatia.taxikip.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
    }
}
