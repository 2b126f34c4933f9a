package com.lorronia.notificationmanager

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.impl.WorkManagerImpl
import app.ads.AppOpenManager
import com.lorronia.notificationmanager.activities.BillingAdsActivity
import com.common.module.storage.AppPref
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.retrofit.RetrofitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The host's part that the system does for an app: the servers, the providers and the sticky broadcast. */
object AppHost {
    /**
     * Lazy, so one server serves every test in this JVM.
     */
    val server: StubServer by lazy { StubServer.start() }

    fun boot() {
        // Retrofit and OkHttp answer on the main thread only on Android's VM, which this host stands for.
        System.setProperty("java.vm.name", "Dalvik")
        val app = RuntimeEnvironment.getApplication()
        // A new application each test, as a new process: no process-wide handle may outlive it.
        reset(NotificationsDatabase::class.java, "INSTANCE")
        reset(WorkManagerImpl::class.java, "sDefaultInstance")
        reset(WorkManagerImpl::class.java, "sDelegatedInstance")
        reset(AppInitializer::class.java, "sInstance")
        // Cached Retrofit clients are dropped so they are rebuilt on the base URLs set below.
        listOf("retrofit", "adRetrofit", "retrofitConsent").forEach { reset(RetrofitProvider::class.java, it) }
        listOf("instance", "appOpenAd").forEach { reset(AppOpenManager::class.java, it) }
        // Every remote base URL points at the local stub server.
        for (key in listOf("ADS_BASE_URL", "CONSENT_BASE_URL", "STORE_BASE_URL")) {
            AppPref.getInstance().setValue(key, server.baseUrl())
        }
        // The process's lifecycle as a new process starts it: no activity started yet.
        val process = ProcessLifecycleOwner.get()
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (field, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(process, value)
        }
        // The manifest's providers (WorkManager's and the process lifecycle's initializers), as the system starts them.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            // Registered under the manifest's authority, as the system would.
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        BillingAdsActivity.setRefreshFlag(false)
        // What FirebaseInitProvider does with google-services' values, which the app does not ship;
        // data collection off, so no token is fetched from outside this machine.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build())
            .setDataCollectionDefaultEnabled(false)
        // A sticky broadcast, so receivers registered later still get the connectivity state when
        // they register.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Only static fields, since the field is set on a null receiver.
     */
    fun reset(owner: Class<*>, field: String) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** Runs the main looper, and waits for the server's answers, until the app is idle for a while. */
    fun idle(millis: Long = 2000) {
        // Uses the wall clock, not the looper's clock, because server answers arrive on other
        // threads.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Gives those threads time to post their results to the main looper.
            Thread.sleep(20)
        }
    }
}
