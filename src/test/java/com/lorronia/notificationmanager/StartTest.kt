package com.lorronia.notificationmanager

import com.lorronia.notificationmanager.activities.MainActivity
import com.lorronia.notificationmanager.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun setUp() = AppHost.boot()

    @Test
    fun splashOpensHome() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        AppHost.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
    }
}
