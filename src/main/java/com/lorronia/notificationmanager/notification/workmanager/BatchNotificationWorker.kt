/*
 * Runs one batch round and chains the next one. When the is_batch_enabled preference is on, it
 * posts one summary notification listing the app names stored as JSON under batch_list and clears
 * that list. It then enqueues another one-time run of itself for the earliest future batch time
 * read from the database. Stored batch times already in the past move forward one day at a time,
 * so the schedule repeats daily. doWork must call the steps in this order because
 * showNotificationForBatch reads the stringListModel that getBatchedNotificationAppsList fills.
 */
package com.lorronia.notificationmanager.notification.workmanager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.activities.NotificationHistoryActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel
import java.util.Calendar
import java.util.concurrent.TimeUnit

class BatchNotificationWorker(val context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {

    /**
     * This is filled during a run by getBatchedNotificationAppsList and read by
     * showNotificationForBatch in the same worker instance.
     */
    var stringListModel: StringListModel? = null

    override fun doWork(): Result {
        val preferences = AppPref.getInstance().sharedPreferences
        val isBatchingEnable = preferences.getBoolean("is_batch_enabled", false)
        if (isBatchingEnable && !isStopped) {  // batching is enabled and the work is not stopped
            getBatchedNotificationAppsList()
            showNotificationForBatch()
            scheduleNextBatch()
        }
        // When batching is off, no next run is enqueued, so the chain stops here, and the result
        // is success either way.
        return Result.success()
    }

    private fun enqueueWork(batchTime: BatchTime) {
        // This is the number of milliseconds until the batch time; scheduleNextBatch passes only
        // times later than now, so the delay is positive.
        val delay = batchTime.time - System.currentTimeMillis()
        val builder = Data.Builder()
        builder.put("id", batchTime.id)
        val workRequest = OneTimeWorkRequest.Builder(BatchNotificationWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .addTag("WORK")
            .setInputData(builder.build())
            .build()
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    private fun deserializeStringToList(serializedString: String) {
        // Parses the JSON into StringListModel; a malformed string makes Gson throw out of doWork.
        stringListModel = Gson().fromJson(serializedString, StringListModel::class.java)
    }

    private fun updateDatabaseForNextDay(
        batchTimings: List<BatchTime>,
        isEnqueueBefore: Boolean
    ) {
        for (time in batchTimings) {
            // Only past entries move; the future time that was just enqueued stays as it is.
            if (time.time < System.currentTimeMillis()) {
                // Calendar.add on DATE advances one calendar day and keeps the local clock time.
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = time.time
                calendar.add(Calendar.DATE, 1) // add one day
                time.time = calendar.timeInMillis
                NotificationsDatabase.getDatabase(context).getNotificationsDao().updateBatchTime(time)
            }
        }
        // If no future time was found, every entry was in the past and has just moved a day later,
        // so scheduling runs again. For example, at 21:00 with times of 08:00 and 20:00 today,
        // both move to tomorrow, and the second pass enqueues tomorrow 08:00 with about an 11-hour
        // delay.
        if (!isEnqueueBefore && batchTimings.isNotEmpty())
            scheduleNextBatch()
    }

    /**
     * Enqueues a request for the earliest future batch time only, tagged "WORK" as
     * scheduleBatchNotifications tags and cancels its own.
     */
    private fun scheduleNextBatch() {
        val dao = NotificationsDatabase.getDatabase(context).getNotificationsDao()
        val times = dao.getAllBatchTimings().toMutableList()
        // Ascending order makes the first future entry the earliest, so the loop below enqueues
        // only that one. For example, at 09:00 with times of 08:00 and 20:00, 20:00 is enqueued
        // and 08:00 then moves to tomorrow.
        if (times.size > 1)
            times.sortBy { it.time }
        var isEnqueueBefore = false
        for (time in times)
            if (time.time > System.currentTimeMillis()) {
                enqueueWork(time)
                isEnqueueBefore = true
                break
            }
        updateDatabaseForNextDay(times, isEnqueueBefore)
    }

    /**
     * An empty "batch_list" leaves stringListModel null, and showNotificationForBatch then posts
     * nothing.
     */
    private fun getBatchedNotificationAppsList() {
        val preferences = AppPref.getInstance().sharedPreferences
        val appNamesList = preferences.getString("batch_list", "")
        if (appNamesList!!.isNotEmpty())
            deserializeStringToList(appNamesList)
    }

    private fun showNotificationForBatch() {
        val stringBuilder = StringBuilder()
        val style = NotificationCompat.BigTextStyle()
        // No batched app, from a null model, null data or an empty list: nothing is posted.
        if (stringListModel?.data.isNullOrEmpty()) {
            return
        }
        stringListModel?.data?.forEach {
            stringBuilder.append(it.appName).append("\n")
        }
        style.bigText(stringBuilder.toString())
        val notificationCompatBuilder = NotificationCompat.Builder(context, "1")
        notificationCompatBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationCompatBuilder.setContentText(context.getString(R.string.batched_notification_app))
        notificationCompatBuilder.setStyle(style)
        val intent = Intent(context, NotificationHistoryActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        notificationCompatBuilder.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 10 means each batch summary replaces the previous one.
        notificationManager.notify(10, notificationCompatBuilder.build())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("1", context.getString(R.string.notification), importance)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(10, notificationCompatBuilder.build())

        // Clearing the list makes the next run list only the apps batched after this one.
        AppPref.getInstance().setValue("batch_list", "")
    }
}
