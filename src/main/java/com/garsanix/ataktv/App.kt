/*
 * Application subclass that stores itself in a companion-held reference on creation, making the
 * application context reachable elsewhere.
 */
package com.garsanix.ataktv

import android.app.Application
import android.util.Log

class App : Application() {

    companion object AppContextHolder {
        lateinit var context: Application
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        Log.d("App", "Uygulama başlatıldı")
    }
}
