package com.lorronia.notificationmanager.recievers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.dialog.AppSettings
import app.dialog.getDeviceName
import com.lorronia.notificationmanager.notificationlistenerservice.NotificationService

class RebootReceiver : BroadcastReceiver() {

    // On devices whose name contains one of the listed brands, the listener service is
    // disabled and enabled again so that it gets bound anew.
    override fun onReceive(context: Context?, intent: Intent?) {
        // The toggle only runs when a whole word of the device name equals one of these entries,
        // ignoring case ("OPPO" matches "Oppo"); an empty brand list leaves the service untouched.
        for (oem in AppSettings.oemBrands){
            val deviceName = getDeviceName()?.split(" ")
            if (context != null && deviceName != null && deviceName.any { it.equals(oem, ignoreCase = true) }

            ) {
                // Disabling and then enabling the component makes the system bind the listener
                // service again; DONT_KILL_APP keeps the running process alive through both
                // changes.
                val pm = context.packageManager
                pm?.setComponentEnabledSetting(
                    ComponentName(context, NotificationService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                pm?.setComponentEnabledSetting(
                    ComponentName(context, NotificationService::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )

            }
        }
    }
}
