/*
 * Runs the app from launch without a device: it boots the host, opens SplashActivity with a
 * launcher intent, advances time and follows up to five started screens. It prints the texts and
 * checked states of the last screen and of each showing dialog. main runs it through JUnitCore.
 */
package com.lorronia.notificationmanager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.lorronia.notificationmanager.activities.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start, not a test: opens SplashActivity as the launcher does, with the host's part done by
 * AppHost, follows the screens the app opens and prints the one it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppHost.boot()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        AppHost.idle()
        // Moves the looper clock 16 seconds ahead so delayed tasks posted by the splash run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        repeat(5) {
            // With no started screen, the iteration ends and the current screen stays.
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(screen, next).setup().get()
            AppHost.idle()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView, "  ")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("Dialog:")
            printTexts(it.window!!.decorView, "  ")
        }
    }

    private fun printTexts(view: View, indent: String) {
        // Hidden views and their children are skipped.
        if (!view.isShown) return
        when {
            // CompoundButton is checked first because it is also a TextView.
            view is CompoundButton -> println("$indent[${if (view.isChecked) "on" else "off"}] ${view.text}")
            view is TextView && view.text.isNotBlank() -> println("$indent${view.text}")
            view is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
        }
    }
}

fun main() {
    // Failure traces are printed, and the exit code is 0 only when the run succeeded.
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
