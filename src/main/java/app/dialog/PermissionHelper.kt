/*
 * Checks runtime permissions and shows one rationale dialog whose reference is kept in the
 * file-level permissionDialog. showPermissionDialog builds that dialog, stores it there and shows
 * it. Its Allow button dismisses and clears it before calling the caller's listener, while Skip
 * fades the card out and dismisses it after a short delay. dismissPermissionDialog closes and
 * clears the same reference from outside. shouldShowPermissionRationale relies on
 * findFirstDeniedPermission and asks only about the first permission still denied.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.utils.logging.AdEventLogger
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.activities.BillingAdsActivity

// =========================
// Internal dialog reference
// =========================
private var permissionDialog: Dialog? = null

// =========================
// Permission utilities
// =========================

/**
 * Finds the first permission that is not granted.
 * Returns empty string if all permissions are already granted.
 */
private fun findFirstDeniedPermission(context: Context, permissions: Array<String>): String {
    // firstOrNull gives null when every permission is granted or the array is empty, and the elvis
    // turns that into "". For example, with CAMERA granted and RECORD_AUDIO denied, RECORD_AUDIO
    // is returned.
    return permissions.firstOrNull {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    } ?: ""
}

/**
 * Returns true if system recommends showing permission rationale
 */
fun shouldShowPermissionRationale(activity: Activity, permissions: Array<String>): Boolean {
    // shouldShowRequestPermissionRationale exists only from API 23, where runtime permissions
    // begin, so older devices get false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val deniedPermission = findFirstDeniedPermission(activity, permissions)
        // An empty result means nothing is denied, so the answer is false and the activity is
        // never queried.
        return !TextUtils.isEmpty(deniedPermission) &&
                activity.shouldShowRequestPermissionRationale(deniedPermission)
    }
    return false
}

/**
 * Checks if all required permissions are granted
 */
fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean {
    // all returns true for an empty array.
    return permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Safely dismisses permission dialog if visible
 */
fun dismissPermissionDialog() {
    try {
        // The isShowing check skips a dialog already hidden. The reference below is cleared either
        // way.
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.dismiss()
        }
        // The event is logged and the reference cleared on every call, even when no dialog
        // existed.
        AdEventLogger.log("hideDialogWhenDeniedPermission", "dismiss")
        permissionDialog = null
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

// =========================
// Extension functions
// =========================

/**
 * Opens the system notification access settings
 */
fun Context.openNotificationAccessSettings(requestCode: Int) {
    (this as BillingAdsActivity).startActivityForResult(
        Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS),
        requestCode
    )
}

/**
 * Convenience wrapper for ActivityCompat.requestPermissions
 */
fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode)
}

// =========================
// Permission dialog UI
// =========================

/**
 * Shows rationale dialog explaining why permission is needed
 */
fun showPermissionDialog(
    activity: Activity,
    requestMessage: String,
    purposeMessage: String,
    allowListener: View.OnClickListener,
    skipListener: View.OnClickListener
) {
    // The new dialog replaces whatever reference was stored, so only the latest one is reachable
    // here.
    permissionDialog = Dialog(activity)
    permissionDialog!!.setContentView(R.layout.dialog_external_permisions)

    val layoutParams = WindowManager.LayoutParams()

    // If the window is null, none of the sizing or transparent background below is applied.
    permissionDialog!!.window?.let { window ->
        layoutParams.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // This overrides MATCH_PARENT with 90% of the screen width, using integer division. For
        // example, 1080 becomes 1080 - 108 = 972 pixels.
        layoutParams.width =
            AppSettings.screenWidth - AppSettings.screenWidth / 10
        // The copied attributes only take effect once they are assigned back to the window.
        window.attributes = layoutParams
    }

    val cvMain: CardView = permissionDialog!!.findViewById(R.id.cvMain)
    val tvAllow = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
    val tvSkip = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
    val tvPermissionTitle = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
    val tvPermissionMessage = permissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)

    tvPermissionTitle.text = requestMessage
    tvPermissionMessage.text = purposeMessage

    val animation: Animation = AnimationUtils.loadAnimation(
        activity,
        R.anim.slide_out_bottom_coustom
    )
    cvMain.startAnimation(animation)

    // With this off, back or an outside tap cannot close the dialog. Only the buttons or
    // dismissPermissionDialog can.
    permissionDialog!!.setCancelable(false)

    /**
     * User grants permission
     */
    tvAllow.setOnClickListener {
        permissionDialog!!.dismiss()
        // The reference is cleared before allowListener runs, so the listener may safely show a
        // new dialog.
        permissionDialog = null
        allowListener.onClick(it)
    }

    /**
     * User skips permission
     */
    tvSkip.setOnClickListener {
        val fadeOut: Animation = AnimationUtils.loadAnimation(
            activity,
            R.anim.fade_out_transit
        )
        // The fade-out runs on the card while the dialog stays open until the delayed dismiss.
        cvMain.startAnimation(fadeOut)

        /**
         * Delay dismiss to allow animation to complete
         */
        Handler().postDelayed({
            // Reads the shared reference when the delay fires; Allow may have cleared it meanwhile.
            permissionDialog?.dismiss()
        }, 206)

        // skipListener runs at once, while the dialog is still visible during the 206 ms delay.
        skipListener.onClick(it)
    }

    // The dialog is shown only after the content, sizing and both listeners are in place.
    permissionDialog!!.show()
}
