/*
 * Process-wide singleton holding mutable app state, such as selection mode, restriction
 * categories, loaded notifications, screen size and consent, next to fixed lists, request codes
 * and keys. Its vars live only in memory. They start empty, false, zero or null again in each new
 * process, and any code may reassign them.
 */
package app.dialog

import android.os.Environment
import com.common.module.model.Consent
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppNotification
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import java.io.File

object AppSettings {

    var isSelectionMode: Boolean = false

    var restrictionCategories: MutableList<AppsRestrictionCategory> = ArrayList()

    val focusModes = listOf(
        "Office",
        "Driving",
        "Sleeping"
    )

    val socialAppPackages = listOf(
        "com.instagram.android",
        "com.whatsapp",
        "com.snapchat.android",
        "com.twitter.android",
        "com.facebook.katana",
        "com.linkedin.android")


    val oemBrands = listOf(
        "Xiaomi",
        "Redmi",
        "Realme",
        "Oppo",
        "Vivo"
    )

    var notifications: MutableList<AppNotification> = ArrayList()

    val batchRequestCode = 112

    /**
     * Stays 0 until updateScreenSize writes the usable display size in pixels.
     */
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    var consent: Consent? = null

    val buttonKey = "button"
    val packageNameKey = "packageName"
    val accountNameKey = "accountName"
    val activityNameKey = "ActivityName"
    val senderKey = "sender"
    /**
     * Request codes of the home screen's notification access round trip: the history card and the
     * batch switch.
     */
    val historyRequestCode = 190
    val batchSwitchRequestCode = 199
    val adDataFileName = "adDataFile"
    val launchedFromNotifKey = "launchedFromNotif"

    private val appDirectory =
        Environment.getExternalStorageDirectory().toString() + File.separator + "Photo Blender"
    private val appDirectoryName: String = appDirectory + File.separator + "Photo Blender Images"
    private val tempDirName: String = appDirectory + File.separator + ".temp"

    /**
     * minutesUntilNextBatch counts down to this hour, 9:00, or to twelve hours after it, 21:00.
     */
    val dayStartHour = 9
}
