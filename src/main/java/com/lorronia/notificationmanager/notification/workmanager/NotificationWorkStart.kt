/*
 * Runs once to register NotificationWorkManager as unique periodic work that repeats every 12
 * hours and runs only while a network is connected.
 */
package com.lorronia.notificationmanager.notification.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationWorkStart(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // The tag equals the unique work name, which is the class's fully qualified name.
        val worker = PeriodicWorkRequest.Builder(NotificationWorkManager::class.java, 12, TimeUnit.HOURS)
            .addTag(NotificationWorkManager::class.java.name)
            .setConstraints(networkConstraints)
            .build()

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
            NotificationWorkManager::class.java.name,
            ExistingPeriodicWorkPolicy.KEEP,
            worker
        )
        return Result.success()
    }
}
