/*
 * Lists every app that has a launcher activity, lets the user pick apps by tapping rows or the
 * select-all switch, and saves the picked package names as a new named profile. init runs from
 * onCreate and fills appList once. After that the adapter shows either appList or filteredAppList,
 * and both hold the same item objects, so a selection made in either view lands on the same
 * entries. selectedCount follows the isSelected flags and drives both the select-all switch and
 * the Done check. Done saves only after the name is non-blank and not already stored: saveProfile
 * writes a Profiles row with the selection as JSON, then finishes with RESULT_OK.
 */
package com.lorronia.notificationmanager.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView

import com.common.module.view.CustomRecyclerView
import com.google.gson.Gson
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles
import com.lorronia.notificationmanager.datalayers.notificationdatabase.models.StringListModel

import com.lorronia.notificationmanager.R.id as ViewIds
import adapters.CategoryAppAdapter
import app.consent.AdsView
import app.consent.CategoryClickListener
import app.dialog.AdsManager

import java.util.Collections

class ProfileAddActivity : BillingAdsActivity(), AdsView, CategoryClickListener, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener, CustomRecyclerView.onEmptyListener {
    private var adapter: CategoryAppAdapter? = null
    /**
     * Count of appList entries whose isSelected is true. Each tap moves it by one, and the
     * select-all switch sets it to 0 or to appList.size.
     */
    private var selectedCount = 0
    /**
     * Read by isEmpty so the select-all card stays hidden while a search is showing results.
     */
    var searchActive = false
    private var appList: MutableList<AppsRestrictionCategory> = ArrayList()
    /**
     * Reused by every search: it is cleared and refilled with the same objects that appList holds,
     * not copies.
     */
    private var filteredAppList: MutableList<AppsRestrictionCategory> = ArrayList()
    var stringListModel: StringListModel? = null


    override fun getLayoutResId(): Int? {
        return R.layout.activity_profile_add
    }

    override fun getConsentCallback(): AdsView {
        return this
    }

    override fun onComplete() {
    }

    /**
     * The flag is flipped here and the checked argument is not used. Collections.sort is stable,
     * so the second sort (selected first) keeps A–Z order inside each group. Only appList is
     * re-sorted, even while a search shows filteredAppList. With 3 apps all selected,
     * selectedCount 3 equals size 3 and the switch turns on.
     */
    override fun onCategoryClick(
        appsRestrictionCategory: AppsRestrictionCategory?,
        position: Int,
        checked: Boolean
    ) {
        appsRestrictionCategory!!.isSelected = !appsRestrictionCategory.isSelected
        if (appsRestrictionCategory.isSelected) {
            selectedCount += 1
        } else {
            selectedCount -= 1
        }
        Collections.sort(appList) { o1, o2 -> compareValues(o1.appName, o2.appName) }
        Collections.sort(appList) { o1, o2 -> o2.isSelected.compareTo(o1.isSelected) }
        adapter?.notifyDataSetChanged()
        if (selectedCount == appList.size) {
            checkSelectAll()
        } else {
            uncheckSelectAll()
        }
    }

    /**
     * The listener is detached while isChecked is set, so onCheckedChanged does not fire and clear
     * every app's selection.
     */
    private fun uncheckSelectAll() {
        findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(ViewIds.swSelectAll).isChecked = false
        findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(this)
    }

    /**
     * Same detach-and-reattach pattern as uncheckSelectAll, so turning the switch on from code
     * does not re-select every app.
     */
    private fun checkSelectAll() {
        findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(ViewIds.swSelectAll).isChecked = true
        findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(this)
    }

    fun init() {
        AdsManager.initialize(this)
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        setupToolbar()
        setupSearchBox()
        setClickListeners()
        setupEmptyView()
        loadInstalledApps()
        setupSearchField()
    }

    /**
     * Adds one entry per launcher activity, in the order getLauncherActivities returns them, so a
     * package with two launcher activities appears twice. The list stays unsorted until the first
     * tap or a cleared search.
     */
    private fun loadInstalledApps() {
        for (resolveInfo in getLauncherActivities()) {
            val appsRestrictionCategory = AppsRestrictionCategory(
                packageName = resolveInfo.activityInfo.packageName,
                category = 0
            )
            appsRestrictionCategory.appIcon =
                packageManager.getApplicationIcon(resolveInfo.activityInfo.packageName)
            appsRestrictionCategory.appName = packageManager.getApplicationLabel(
                packageManager.getApplicationInfo(
                    resolveInfo.activityInfo.packageName, 0
                )
            ).toString()
            appList.add(appsRestrictionCategory)
        }
        adapter = CategoryAppAdapter(this, appList, this, -1)
        findViewById<CustomRecyclerView>(ViewIds.rvAddProfileApp).adapter = adapter
    }

    private fun setupSearchField() {
        findViewById<AppCompatEditText>(ViewIds.edtSearch1).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The trimmed text is used for searching, but the emptiness check below looks at
                // the raw text.
                val text = s.toString().trim()
                // An empty field ends the search. The full list is re-sorted (selected first, then
                // by name) and shown again.
                if (s.toString().length == 0) {
                    searchActive = false
                    findViewById<CardView>(ViewIds.cvSelectAll).setVisibility(View.VISIBLE)
                    Collections.sort(appList) { o1, o2 -> compareValues(o1.appName, o2.appName) }
                    Collections.sort(appList) { o1, o2 -> o2.isSelected.compareTo(o1.isSelected) }
                    adapter?.categoryApps = appList
                    adapter?.notifyDataSetChanged()
                    findViewById<AppCompatEditText>(ViewIds.edtSearch1).clearFocus()
                    return
                }
                // A typed space clears the search field
                if (s.toString().contains(" ")) {
                    searchActive = true
                    findViewById<CardView>(ViewIds.cvSelectAll).setVisibility(View.GONE)
                    // setText("") runs onTextChanged again with empty text. That nested call takes
                    // the empty branch, restoring the full sorted list and showing the select-all
                    // card again, and nothing is left to search.
                    findViewById<AppCompatEditText>(ViewIds.edtSearch1).setText("")
                    return
                }
                // After the space check, text can still be empty if the input held only other
                // whitespace, such as a tab or newline.
                if (text.isNotEmpty()) {
                    searchActive = true
                    findViewById<CardView>(ViewIds.cvSelectAll).setVisibility(View.GONE)
                    search(text)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Matching is a substring of the name, ignoring case. For example, "maps" matches an app named
     * "Maps" and "Google Maps".
     */
    private fun search(searchText: String) {
        // Example: with apps "Maps" and "Mail" and the text "ma", both match. They are sorted by
        // name, then selected apps move to the front.
        filteredAppList.clear()
        for (categoryApp in appList) {
            if (categoryApp.appName.contains(searchText, ignoreCase = true)) {
                filteredAppList.add(categoryApp)
            }
        }
        if (filteredAppList.size > 1) {
            Collections.sort(
                filteredAppList
            ) { lhs, rhs -> compareValues(lhs.appName, rhs.appName) }
        }
        if (filteredAppList.size > 1) {
            Collections.sort(
                filteredAppList
            ) { o1, o2 -> o2.isSelected.compareTo(o1.isSelected) }
        }
        adapter?.categoryApps = filteredAppList
        adapter?.notifyDataSetChanged()
    }


    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        findViewById<CustomRecyclerView>(ViewIds.rvAddProfileApp).setEmptyListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction).setOnClickListener(this)
        findViewById<SwitchCompat>(ViewIds.swSelectAll).setOnCheckedChangeListener(this)
    }

    /**
     * The card is hidden whenever the list is empty. It is shown again only when no search is
     * active.
     */
    override fun isEmpty(empty: Boolean) {
        if (empty) {
            findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.GONE
        } else {
            if (!searchActive) {
                findViewById<CardView>(ViewIds.cvSelectAll).visibility = View.VISIBLE
            }
        }
    }

    private fun setupEmptyView() {
        findViewById<CustomRecyclerView>(ViewIds.rvAddProfileApp).setEmptyView(
            findViewById(R.id.llEmptyViewMain)
        )
        findViewById<CustomRecyclerView>(ViewIds.rvAddProfileApp).setEmptyData(
            getString(R.string.no_apps_found),
            false
        )
    }

    /**
     * edtSearch is the profile-name input, which onClick and saveProfile read. The search field is
     * edtSearch1.
     */
    private fun setupSearchBox() {
        findViewById<AppCompatEditText>(ViewIds.edtSearch).setCompoundDrawables(null, null, null, null)
        findViewById<AppCompatEditText>(ViewIds.edtSearch).setHint(R.string.edittext_profile_name)
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility =
            View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text =
            getString(R.string.add_new_profile)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction).visibility =
            View.VISIBLE
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction).setCompoundDrawables(
            null,
            null,
            null,
            null
        )
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction).compoundDrawablePadding = 0
        findViewById<AppCompatTextView>(ViewIds.tvToolbarAction).text =
            getString(R.string.done)
    }

    /**
     * Back first clears a focused search, then clears a non-empty unfocused one, and leaves the
     * screen only when the field is empty and unfocused. The interstitial is requested after
     * super.onBackPressed.
     */
    override fun onBackPressed() {
        if (findViewById<AppCompatEditText>(ViewIds.edtSearch1).isFocused) {
            findViewById<AppCompatEditText>(ViewIds.edtSearch1).clearFocus()
            // setText("") fires onTextChanged with empty text, which already restores and sorts
            // appList. The lines that follow repeat that restore.
            findViewById<AppCompatEditText>(ViewIds.edtSearch1).setText("")
            searchActive = false
            adapter?.categoryApps = appList
            adapter?.notifyDataSetChanged()
        } else {
            if (findViewById<AppCompatEditText>(ViewIds.edtSearch1).text.toString()
                    .isNotEmpty()
            ) {
                findViewById<AppCompatEditText>(ViewIds.edtSearch1).setText("")
                searchActive = false
                adapter?.categoryApps = appList
                adapter?.notifyDataSetChanged()
            } else {
                super.onBackPressed()
                AdsManager.showInterstitial(this)
            }
        }
    }

    /**
     * Changes every entry in appList, not only the search results, and does not re-sort the list.
     * The switch's card is hidden during a search, so normally this runs only while the full list
     * is shown.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            for (categoryApp in appList) {
                categoryApp.isSelected = true
            }
            selectedCount = appList.size
            adapter?.notifyDataSetChanged()
        } else {
            for (categoryApp in appList) {
                categoryApp.isSelected = false
            }
            selectedCount = 0
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Done checks three things in order: at least one app is selected, the name is not blank, and
     * the name is not already stored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.tvToolbarAction -> {
                if (selectedCount == 0) {
                    showToast(getString(R.string.no_apps), true)
                } else {
                    if (findViewById<AppCompatEditText>(ViewIds.edtSearch).text?.trim()
                            ?.isEmpty() == true) {
                        findViewById<AppCompatEditText>(ViewIds.edtSearch).error = getString(R.string.new_profile)
                    } else if (NotificationsDatabase.getDatabase(this)
                            .getNotificationsDao()
                            .isNameAlreadyAdded(
                                    findViewById<AppCompatEditText>(ViewIds.edtSearch).text?.trim().toString()
                            )) {
                        findViewById<AppCompatEditText>(ViewIds.edtSearch).error =
                            getString(R.string.already_exists)
                    } else {
                        saveProfile()
                    }
                }
            }
            R.id.ivEnd -> onBackPressed()
        }
    }

    /**
     * Only package names are kept. Each selected app becomes a new AppsRestrictionCategory holding
     * just its packageName, and the list is serialized with Gson into appListJson.
     */
    private fun saveProfile() {
        val stringListModel = StringListModel(ArrayList())
        val profileName = findViewById<AppCompatEditText>(ViewIds.edtSearch).text.toString().trim()
        for (categoryApp in appList) {
            if (categoryApp.isSelected) {
                stringListModel.data.add(AppsRestrictionCategory(packageName = categoryApp.packageName))
            }
        }
        this.stringListModel = stringListModel
        NotificationsDatabase.getDatabase(this).getNotificationsDao()
            .insertProfile(Profiles(profileName = profileName, appListJson = Gson().toJson(stringListModel)))
        // RESULT_OK is set before finish so the calling screen can tell that a profile was added.
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

}
