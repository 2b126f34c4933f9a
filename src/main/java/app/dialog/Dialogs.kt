/*
 * Builds and shows the app's modal dialogs. Each function inflates its own layout into a fresh
 * Dialog, wires its buttons either to close the dialog or to caller callbacks, and calls show
 * itself. All but the consent dialog make the window background transparent, and most size the
 * window from AppSettings.screenWidth. Only the delete and profile-name dialogs are stored in the
 * shared currentDialog, so callers reach them through getCurrentDialog; their confirm buttons
 * leave them open. The consent dialog fills its texts from a Consent model and passes each choice
 * to a ConsentDialogListener.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import app.consent.AdsView
import app.consent.ConsentDialogListener
import app.utils.logging.AdEventLogger
import com.common.module.model.Consent
import com.lorronia.notificationmanager.R

/**
 * Holds only the dialog from the last showDeleteDialog or showProfileNameEditDialog call until it
 * is dismissed; each call replaces it, so getCurrentDialog returns the newest one.
 */
private var currentDialog: Dialog? = null
/**
 * Returns null when no such dialog has been shown or the last one was dismissed. The confirm
 * buttons do not close their dialog, so callers close it through this.
 */
fun getCurrentDialog(): Dialog? = currentDialog

fun Context.showDeleteDialog(
    title: String = "",
    subtitle: String = "",
    yesListener: () -> Unit
) {
    // Replacing currentDialog does not close a dialog stored earlier; that one stays on screen and
    // keeps its own buttons.
    currentDialog = Dialog(this)
    currentDialog?.run {
        setContentView(R.layout.layou_delete_dialog)

        val tvTitle = findViewById<AppCompatTextView>(R.id.tvTitle)

        val tvCancel =
            findViewById<AppCompatTextView>(R.id.tvCancel)
        val tvDelete =
            findViewById<AppCompatTextView>(R.id.tvDelete)

        tvCancel?.setOnClickListener {
            // Dismisses this dialog, even if a newer one has replaced it in currentDialog.
            dismiss()
        }
        // Once dismissed, the dialog (and its activity) is no longer held here.
        setOnDismissListener { if (currentDialog === this) currentDialog = null }

        // Logs and calls yesListener but leaves the dialog open; the caller closes it, for example
        // with getCurrentDialog()?.dismiss().
        tvDelete?.setOnClickListener {
            AdEventLogger.log("TAG", "called")
            yesListener()

        }

        val params = WindowManager.LayoutParams()
        val window = currentDialog?.window
        if (window != null) {
            // Starting from a copy of the current attributes keeps the window's other settings;
            // only width and height change before the copy is assigned back.
            params.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            // The width is the screen width less a tenth, using integer division: a screenWidth of
            // 1080 gives 1080 - 108 = 972. The height wraps the content.
            params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
            window.attributes = params
        }
        show()
    }


}

fun showBuyAdFreeDialog(
    context: Context?,
    onClickListener: View.OnClickListener
) {
    // context must not be null; the !! throws NullPointerException otherwise.
    val dialog = Dialog(context!!)
    dialog.setContentView(R.layout.dialog_buy_adfree)

    val params = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
        window.attributes = params
    }

    // Touches outside do not close it; back still does, since the dialog stays cancelable.
    dialog.setCanceledOnTouchOutside(false)

    //close
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)

    //Buy
    val tvBuyNow = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    // The caller's listener runs first, with the tapped view, then the dialog closes.
    tvBuyNow.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }

    tvCancel.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

fun showBuyAdFreePendingDialog(context: Context) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)

    val params = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
        window.attributes = params
    }

    // Neither back nor an outside touch closes it, so the tvBuy button is the only way out.
    dialog.setCancelable(false)

    val tvBuyNow = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    tvBuyNow.setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
}

fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_check)

    val params = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
        window.attributes = params
    }

    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val ivClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)

    tvUpdateNow.setOnClickListener {
        // openPlayStore is called on this same Context receiver, then the dialog is cancelled.
        openPlayStore()
        dialog.cancel()
    }

    ivClose.setOnClickListener {
        dialog.cancel()
    }

    // Touching outside does not close it; the close icon, Update Now and back all cancel it.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showAppUpdateAvailableDialog(
    newAppVersion: String,
    updateNowClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)

    val params = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
        window.attributes = params
    }

    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)

    // The version is appended right after the new_version string, with no separator added here.
    tvAppVersion.text = "${resources.getString(R.string.new_version)}$newAppVersion"
    // The caller's listener is set directly, so tapping Update Now does not close the dialog; only
    // tvLater or back does.
    tvUpdateNow.setOnClickListener(updateNowClickListener)
    tvLater.setOnClickListener {
        dialog.cancel()
    }

    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}

fun Context.showInternetConnectionDialog() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)

    val params = WindowManager.LayoutParams()
    val window = dialog.window
    if (window != null) {
        params.copyFrom(window.attributes)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
        window.attributes = params
    }

    val btnClose = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    // The close icon dismisses it; back also closes it, since cancelable is left at its default.
    btnClose.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}

fun Context.showProfileNameEditDialog(
    profileName: String,
    yesListener: () -> Unit
) {
    currentDialog = Dialog(this)
    currentDialog?.run {
        setContentView(R.layout.layout_profile_name_edit)
        val dialogWindow = window

        val tvCancel =
            findViewById<AppCompatTextView>(R.id.tvCancel)
        val tvDelete =
            findViewById<AppCompatTextView>(R.id.tvDelete)

        tvCancel?.setOnClickListener {
            dismiss()
        }
        setOnDismissListener { if (currentDialog === this) currentDialog = null }

        // The current name is pre-filled into the field with id edtSearch. yesListener receives no
        // text, so the caller reads the edited value from the dialog returned by getCurrentDialog.
        val edtProfileName = findViewById<EditText>(R.id.edtSearch)
        edtProfileName?.setText(profileName)

        // As in the delete dialog, confirming leaves the dialog open for the caller to close.
        tvDelete?.setOnClickListener {
            yesListener()
        }

        val params = WindowManager.LayoutParams()
        if (dialogWindow != null) {
            params.copyFrom(dialogWindow.attributes)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
            params.width = AppSettings.screenWidth - (AppSettings.screenWidth / 10)
            dialogWindow.attributes = params
        }
        show()
    }
}

/*
* Show RATE US DIALOG
*/
fun showRateAppDialog(
    context: Context?,
    rateNowClickListener: View.OnClickListener,
    exitClickListener: View.OnClickListener
) {
    // context must not be null; the !! throws NullPointerException otherwise.
    val dialogRateApp = Dialog(context!!)
    dialogRateApp.setContentView(R.layout.dialog_rateapp)

    val window = dialogRateApp.window
    if (window != null) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    val tvLater = dialogRateApp.findViewById<TextView>(R.id.tvLater)
    val tvNoThanks = dialogRateApp.findViewById<TextView>(R.id.tvNoThanx)
    val tvRateNow = dialogRateApp.findViewById<TextView>(R.id.tvRateNow)

    // Hides Later, leaving two buttons; Rate Now and No Thanks get their labels from resources.
    tvLater.visibility = View.GONE
    tvRateNow.setText(R.string.rate_now)
    tvNoThanks.setText(R.string.exit)
    tvNoThanks.setOnClickListener {
        // Exit runs the caller's listener before dismissing, while Rate Now below dismisses first.
        exitClickListener.onClick(it)
        dialogRateApp.dismiss()
    }

    tvRateNow.setOnClickListener {
        dialogRateApp.dismiss()
        rateNowClickListener.onClick(it)
    }
    dialogRateApp.show()
}

/*
* Show RATE US DIALOG
*/
fun showRateAppWithoutExit(
    context: Context?,
    rateNowClickListener: View.OnClickListener
) {
    val dialogRateApp = Dialog(context!!)
    dialogRateApp.setContentView(R.layout.dialog_rateapp)

    val window = dialogRateApp.window
    if (window != null) {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    val tvLater = dialogRateApp.findViewById<TextView>(R.id.tvLater)
    val tvNoThanks = dialogRateApp.findViewById<TextView>(R.id.tvNoThanx)
    val tvRateNow = dialogRateApp.findViewById<TextView>(R.id.tvRateNow)

    //Remove No Thanks button for rate now
    tvNoThanks.visibility = View.GONE
    // With No Thanks hidden, Later and Rate Now remain visible; Later only closes the dialog.
    tvLater.setOnClickListener { dialogRateApp.dismiss() }

    tvNoThanks.setOnClickListener { dialogRateApp.dismiss() }

    tvRateNow.setOnClickListener {
        dialogRateApp.dismiss()
        rateNowClickListener.onClick(it)
    }
    dialogRateApp.show()
}



/**
 * User consent dialog
 */
fun Context.showUserConsentDialog(
    cancelable: Boolean,
    adsView: AdsView?,
    consent: Consent,
    consentClick: ConsentDialogListener
) {
    // Built with the TransparentBackground style and no title bar; cancelable decides whether back
    // can close it.
    val euConsentDialog = Dialog(this, R.style.TransparentBackground)
    euConsentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    euConsentDialog.setContentView(R.layout.dialog_user_consent)
    euConsentDialog.setCancelable(cancelable)

    val title = euConsentDialog.findViewById<TextView>(R.id.tvTitle)
    val care = euConsentDialog.findViewById<TextView>(R.id.tvCare)
    val nonPersonalize = euConsentDialog.findViewById<TextView>(R.id.tvNonPersonalize)
    val ask = euConsentDialog.findViewById<TextView>(R.id.tvAskToContinue)
    val desc = euConsentDialog.findViewById<TextView>(R.id.tvDesc)
    val termsPrivacy = euConsentDialog.findViewById<TextView>(R.id.tvLearnMore)
    val privacyPolicy = euConsentDialog.findViewById<TextView>(R.id.tvPrivacyTitle)
    val agree = euConsentDialog.findViewById<TextView>(R.id.tvContinue)
    val inAppPurchase = euConsentDialog.findViewById<TextView>(R.id.tvInApp)
    // Each CardView is held as a FrameLayout, its superclass, because only its visibility is
    // changed.
    val cardNonPersonalize: FrameLayout = euConsentDialog.findViewById<CardView>(R.id.cvNonPersonalize)
    val cardInAppPurchase: FrameLayout = euConsentDialog.findViewById<CardView>(R.id.cvInApp)

    // When consent.data or its account is null, the whole block is skipped and the layout's own
    // texts and visibility remain.
    consent.data?.account?.run {
        termsPrivacy.paintFlags =
            termsPrivacy.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // An empty or null button3 hides the in-app purchase card, and an empty or null button2
        // hides the non-personalized card. Those choices therefore appear only when the model
        // supplies their labels.
        if (TextUtils.isEmpty(button3)) {
            cardInAppPurchase.visibility = View.GONE
        }
        if (TextUtils.isEmpty(button2)) {
            cardNonPersonalize.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(consent.data?.account?.button3)) {
            inAppPurchase.text = consent.data!!.account!!.button3
        }

        title.text = consent.data?.account?.title

        care.text = consent.data?.account?.careData

        ask.text = consent.data?.account?.askContinueData

        desc.text = consent.data?.account?.description

        if (!TextUtils.isEmpty(consent.data?.account?.button2)) {
            nonPersonalize.text = consent.data!!.account!!.button2
        }

        if (!TextUtils.isEmpty(consent.data?.account?.learnMore)) {
            // learnMore is split on '#': the first part goes to the privacy title and the second
            // to the underlined terms link. For example, "Privacy#Learn more" gives "Privacy" and
            // "Learn more". The text must contain a '#' whenever it is non-empty.
            privacyPolicy.text = consent.data?.account?.learnMore?.split("#".toRegex())!!
                .toTypedArray()[0]

            termsPrivacy.text = consent.data?.account?.learnMore?.split("#".toRegex())!!
                .toTypedArray()[1]
        }
        agree.text = consent.data?.account?.button1
    }


    //AGREE
    agree?.setOnClickListener { view ->
        euConsentDialog.cancel()
        // adsView must be non-null when Agree or Non-personalized is tapped. Agree cancels the
        // dialog before its callback, while the non-personalized handler below calls back first.
        consentClick.onPersonalizedAds(adsView!!)
    }
    //NonPersonalise
    nonPersonalize?.setOnClickListener {
        consentClick.onNonPersonalizedAds(adsView!!)
        euConsentDialog.cancel()

    }
    //InApp purchase
    inAppPurchase?.setOnClickListener {
        euConsentDialog.cancel()
        consentClick.onBuyAdFree()
    }

    //privacy policy and T&C
    termsPrivacy?.setOnClickListener { view -> consentClick.onPrivacyPolicy(consent) }

    // The receiver must be an Activity for this cast. Nothing is shown while the activity is
    // finishing.
    if (!(this as Activity).isFinishing)
        euConsentDialog.show()

    // onCancel runs on every close, including the cancel calls inside the button handlers and back
    // presses when cancelable is true. Each button choice therefore reports both its own callback
    // and onCancel.
    euConsentDialog.setOnDismissListener { di -> consentClick.onCancel() }
}
