package com.lorronia.notificationmanager

import android.content.Intent
import android.net.ConnectivityManager
import androidx.startup.InitializationProvider
import com.common.module.storage.AppPref
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.StubServer

/** The host's part that the system does for an app: the servers, the providers and the sticky broadcast. */
object AppHost {
    val server: StubServer by lazy { StubServer.start() }

    fun boot() {
        val app = RuntimeEnvironment.getApplication()
        // A new application each test: the process-wide database handle must not outlive it.
        NotificationsDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        for (key in listOf("ADS_BASE_URL", "CONSENT_BASE_URL", "STORE_BASE_URL")) {
            AppPref.getInstance().setValue(key, server.baseUrl())
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** Runs the main looper, and waits for the server's answers, until the app is idle for a while. */
    fun idle(millis: Long = 2000) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
