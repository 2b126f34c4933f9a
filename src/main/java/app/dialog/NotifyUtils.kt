/*
 * Top-level Android helpers for connectivity and service checks, settings, store and share
 * intents, bar sizes, device naming and posting notifications. The batch path reads stored batch
 * times and keeps a single WorkManager request tagged "WORK" for the earliest future time. When
 * every time has passed, it moves past times forward a day in the database and schedules again.
 * updateScreenSize writes into AppSettings. buildSplashIntent and buildNotificationSummary produce
 * an intent and text of the kind showNotification takes.
 */
package app.dialog

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.common.module.storage.AppPref
import com.google.firebase.messaging.FirebaseMessaging
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.activities.SplashActivity
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.BatchTime
import com.lorronia.notificationmanager.notification.workmanager.BatchNotificationWorker
import app.utils.logging.AdEventLogger
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Returns true if a network counts as connected. Every failure, including getting the system
 * service, ends in false rather than an exception.
 */
fun Context.isInternetConnected(): Boolean {
    var connectivityManager: ConnectivityManager? = null
    // The application context is tried first. If that lookup throws, the receiver's own context is
    // tried, and a second failure leaves the manager null.
    try {
        connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    } catch (e: Exception) {
        e.printStackTrace()
        try {
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: Exception) {
            e.printStackTrace()
            connectivityManager = null
        }

    }

    try {
        if (connectivityManager != null) {
            // Below API 21 every known network is scanned, and the first in CONNECTED state wins
            // with its type name logged. Later versions look only at the active network, which
            // also counts while still connecting.
            if (Build.VERSION.SDK_INT < 21) {
                val allNetworkInfo = connectivityManager.allNetworkInfo
                for (i in allNetworkInfo.indices) {
                    if (allNetworkInfo[i].state == NetworkInfo.State.CONNECTED) {
                        AdEventLogger.log(
                            "Utils",
                            "isConnectingToInternet: NETWORKNAME=" + allNetworkInfo[i].typeName
                        )
                        return true
                    }
                }
            } else {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting) {
                    return true
                }
            }
        }

        return false
    } catch (e: Exception) {
        e.printStackTrace()
        return false
    }

}

/**
 * A positive request code starts the details screen for a result, so the caller's onActivityResult
 * gets that code back, as with the codes in AppSettings. Zero or a negative code just opens the
 * screen.
 */
fun Activity.openAppSettings(requestCode: Int) {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    val uri = Uri.fromParts("package", packageName, null)
    intent.data = uri
    if (requestCode > 0) {
        startActivityForResult(intent, requestCode)
    } else {
        startActivity(intent)
    }
}

/**
 * Opens this app's store listing through the market scheme. NO_HISTORY keeps the store out of the
 * back stack, and NEW_TASK lets a non-activity context start it.
 */
fun Context.openPlayStore() {
    val appPackageName = packageName
    val uri = Uri.parse("market://details?id=$appPackageName")
    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
    // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21, so older devices get the same flags
    // without it.
    if (Build.VERSION.SDK_INT >= 21) {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
    } else {
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
    }

    // If no app handles the market scheme, the same listing opens as a web page. A failure of that
    // second start is not caught.
    try {
        startActivity(goToMarket)
    } catch (e: ActivityNotFoundException) {
        val playStoreUrl = "http://play.google.com/store/apps/details?id=$appPackageName"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
    }
}

fun Activity.getStatusBarHeight(): Int {
    val resId = this.resources.getIdentifier("status_bar_height", "dimen", "android")

    // The system status_bar_height dimension is used when present. Otherwise it falls back to 24
    // dp from API 23 or 25 dp before, converted to pixels and rounded up; for example, 24 dp at
    // density 2.75 gives 66 px.
    return if (resId > 0) {
        this.resources.getDimensionPixelSize(resId)
    } else {
        val defaultStatusBarHeight =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25
        val displayMetrics = this.resources.displayMetrics
        Math.ceil((defaultStatusBarHeight * displayMetrics.density).toDouble()).toInt()
    }
}

/**
 * Reports the system navigation bar height only when the real display height differs from the
 * usable height. Equal heights return 0, and so does a missing dimension resource. Only the
 * vertical extent is compared.
 */
fun getNavigationBarHeight(context: Activity): Int {
    val usableHeight = Point()
    val realHeight = Point()
    val metrics = DisplayMetrics()
    context.windowManager.defaultDisplay.getRealMetrics(metrics)
    realHeight.x = metrics.widthPixels
    realHeight.y = metrics.heightPixels
    context.windowManager.defaultDisplay.getSize(usableHeight)
    if (realHeight.y != usableHeight.y) {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }
    return 0
}


@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
fun Context.updateScreenSize() {
    val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val display = wm.defaultDisplay
    val size = Point()
    display.getSize(size)

    AppSettings.screenWidth = size.x
    AppSettings.screenHeight = size.y
}


/**
 * Matches by fully qualified class name against the services ActivityManager reports as running.
 * On newer Android versions that list holds only the caller's own services.
 */
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

//capitalize the first letter of the string
private fun capitalize(s: String?): String {
    // Null or empty input yields an empty string. Only the first character changes, so "acme"
    // becomes "Acme".
    if (s == null || s.length == 0) {
        return ""
    }
    val first = s[0]
    return if (Character.isUpperCase(first)) {
        s
    } else {
        Character.toUpperCase(first) + s.substring(1)
    }
}

fun getDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // Leaves out the maker when the model already starts with it, ignoring case. Maker "acme" with
    // model "Acme X1" gives "Acme X1", and with model "X1" it also gives "Acme X1".
    return if (model.lowercase(Locale.ROOT).startsWith(manufacturer.lowercase(Locale.ROOT))) {
        capitalize(model)
    } else capitalize(manufacturer) + " " + model
}

fun Context.shareText(shareText: String) {
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    // The app's store link follows the text after a blank line, and the chooser title is the fixed
    // word Share.
    shareIntent.putExtra(
        Intent.EXTRA_TEXT, "$shareText\n\n" + "https://play.google.com/store/apps/details?id=${packageName}"
    )
    shareIntent.type = "text/plain"
    startActivity(Intent.createChooser(shareIntent, "Share"))
}

/**
 * Minutes from now to today's dayStartHour, 9:00, if that is still ahead, else to 21:00. At 8:00
 * this gives 60 and at 10:30 it gives 630. After 21:00 both differences are negative, so the
 * result is negative.
 */
fun minutesUntilNextBatch(): Long {
    val c = Calendar.getInstance()
    val startCal = Calendar.getInstance()
    val endCal = Calendar.getInstance()

    startCal.set(Calendar.HOUR_OF_DAY, AppSettings.dayStartHour)
    startCal.set(Calendar.MINUTE, 0)
    startCal.set(Calendar.SECOND, 0)

    endCal.set(Calendar.HOUR_OF_DAY, AppSettings.dayStartHour + 12)
    endCal.set(Calendar.MINUTE, 0)
    endCal.set(Calendar.SECOND, 0)

    var diff = startCal.time.time - c.time.time
    if (diff <= 0) {
        diff = endCal.time.time - c.time.time
    }

    // toMinutes truncates, so 59 minutes 59 seconds counts as 59.
    return TimeUnit.MILLISECONDS.toMinutes(diff)
}

/**
 * Reads every stored batch time sorted ascending, so the first one still ahead is the earliest,
 * and only that one is enqueued. Cancelling all work tagged "WORK" first means each call replaces
 * any pending request with at most one.
 */
fun scheduleBatchNotifications(context: Context) {
    val dbHelper = NotificationsDatabase.getDatabase(context)
    val list = dbHelper.getNotificationsDao().getAllBatchTimings().sortedBy { it.time }.toMutableList()

    WorkManager.getInstance(context).cancelAllWorkByTag("WORK")

    for (item in list) {
        if (item.time > System.currentTimeMillis()) {

            // The delay is measured from now, so a time 90 minutes ahead becomes an initial delay
            // of 5,400,000 ms.
            val delay = item.time - Calendar.getInstance().timeInMillis

            val data = Data.Builder()
            // The batch's id reaches BatchNotificationWorker as input under the key "id".
            data.put("id", item.id)

            val request =
                OneTimeWorkRequest.Builder(BatchNotificationWorker::class.java)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .addTag("WORK")
                    .setInputData(data.build())

            WorkManager.getInstance(context).enqueue(request.build())

            // Returning here skips the rescheduling below, and later batch times are picked up on
            // a later call.
            return
        }
    }

    // Reached only when no stored time lies ahead, including when the list is empty.
    rescheduleBatchTimes(list, false, context)
}


/**
 * Moves each past time forward exactly one day and saves it. With onlyReschedule false it then
 * calls scheduleBatchNotifications again, so a time several days behind advances once per round
 * until it lies ahead. For example, yesterday's 21:00 seen at 22:00 today becomes today's 21:00,
 * which is still past, then tomorrow's 21:00, which is scheduled.
 */
private fun rescheduleBatchTimes(list: MutableList<BatchTime>, onlyReschedule: Boolean, context: Context) {
    for (item in list) {
        if (item.time < System.currentTimeMillis()) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = item.time
            calendar.add(Calendar.DAY_OF_MONTH, 1)

            item.time = calendar.timeInMillis
            NotificationsDatabase.getDatabase(context).getNotificationsDao().updateBatchTime(item)
        }
    }

    // an empty list would otherwise reschedule forever
    if (!onlyReschedule && list.isNotEmpty()) {
        scheduleBatchNotifications(context)
    }
}

/**
 * Posts a notification on the given channel under notificationId that opens intent when tapped.
 * Posting again with the same id replaces the one shown.
 */
fun Context.showNotification(channelId: String, notificationId: Int, title: String, message: String, intent: Intent) {

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // From API 31 a mutability flag is required; older versions use one-shot instead. The
    // notification id is the request code, so each notification keeps its own PendingIntent, and
    // one that replaces another under the same id carries its own intent.
    val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    } else {
        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
    }

    val pendingIntent = PendingIntent.getActivity(
        this, notificationId,
        intent, flag
    )

    val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    val colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary)

    // Channels exist only from API 26. The channel is created on every call, and for an id that
    // already exists the system keeps the user's settings for it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val definedChannel = NotificationChannel(channelId, getString(R.string.scheduled_notification), NotificationManager.IMPORTANCE_DEFAULT)
        definedChannel.description = getString(R.string.scheduled_notification)
        definedChannel.enableLights(true)
        definedChannel.lightColor = Color.BLUE
        definedChannel.enableVibration(true)
        definedChannel.setShowBadge(true)

        notificationManager.createNotificationChannel(definedChannel)
    }


    // Priority, sound and lights set here matter only below API 26; from then on the channel's
    // default importance and settings apply. Auto cancel removes the notification once it is
    // tapped.
    val notificationBuilder = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(
            NotificationCompat.BigTextStyle()
                .bigText(message)
        )
        .setAutoCancel(true)
        .setSound(alarmSound)
        .setPriority(Notification.PRIORITY_LOW)
        .setColor(colorPrimary)
        .setContentIntent(pendingIntent)


    val notification = notificationBuilder.build()
    notificationManager.notify(notificationId, notification)
}

/**
 * Reads the REMOVE_ADS_KEY flag from AppPref, which is false when unset. Only when it is set does
 * this delete the Firebase Messaging registration token, without awaiting the asynchronous result.
 */
fun clearTokenIfAdsRemoved() {
    val isAdsRemoved = AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)

    if (isAdsRemoved) {
        FirebaseMessaging.getInstance().deleteToken()
    }
}

/**
 * True when the installer package name contains any listed entry, so the short entries match any
 * installer package with that word inside. A null installer or a null packageManager yields false.
 */
fun Context.isInstalledFromStore(): Boolean {
    val validInstallers = listOf("com.android.vending", "com.google.android.feedback",
        "com.sec.android.app.samsungapps", "com.realmestore.app", "com.amazon.venezia", "vivo",
        "xiaomi", "com.heytap.market")

    val installer = packageManager?.getInstallerPackageName(packageName)
    return if (installer != null) {
        validInstallers.any { s -> installer.contains(s) }
    } else false
}

/**
 * Starts with a newline. Then for each notification it adds a bracketed time from formatTime,
 * followed by a label with the title and a label with the description, each on its own line. A
 * null or empty list gives just the newline.
 */
fun Context.buildNotificationSummary(list: List<AppNotification>?): String {
    val sb = StringBuilder()
    sb.append("\n")

    list?.forEach {
        sb.append("${getString(R.string.start_square_bracket)}${formatTime(it.notifTime)}${getString(R.string.close_square_bracket)}")
                .append("${getString(R.string.msg_name)}${it.title}\n")
                .append("${getString(R.string.msg_message)}${it.description}\n")
    }

    return sb.toString()
}

/**
 * NEW_TASK with CLEAR_TASK drops the existing task so SplashActivity starts as its new root. The
 * boolean extra under launchedFromNotifKey is set to true.
 */
fun Context.buildSplashIntent(): Intent {
    val intent = Intent(this, SplashActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra(AppSettings.launchedFromNotifKey, true)
    return intent
}
