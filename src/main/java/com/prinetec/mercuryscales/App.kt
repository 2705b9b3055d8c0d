/*
 * Application subclass whose startup silences RxJava's global error handler, publishes the
 * instance through the companion's app field, and forces the default and resource locale to
 * English; reading app before onCreate runs throws.
 */
package com.prinetec.mercuryscales

import android.app.Application
import android.content.res.Configuration

import io.reactivex.plugins.RxJavaPlugins

import java.util.Locale

class App : Application() {

    companion object {
        const val DEBUG_MODE_APP = false
        private const val TAG = "App"
        var IS_MOBILE = false
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        // An empty handler drops undeliverable RxJava errors, which would otherwise go to the
        // thread's uncaught-exception handler and crash the process.
        RxJavaPlugins.setErrorHandler { }
        app = this
        Locale.setDefault(Locale.US)
        val locale = Locale("en")
        Locale.setDefault(locale)
        val config = this.baseContext.resources.configuration
        config.locale = locale
        this.baseContext.resources.updateConfiguration(config, this.baseContext.resources.displayMetrics)
    }
}
