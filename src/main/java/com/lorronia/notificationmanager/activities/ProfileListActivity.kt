package com.lorronia.notificationmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.lorronia.notificationmanager.R
import com.lorronia.notificationmanager.R.id as ViewIds
import adapters.ProfilesAdapter
import app.consent.AdsView
import app.consent.ItemSelectListener
import app.dialog.AdsManager
import app.dialog.getCurrentDialog
import app.dialog.showDeleteDialog
import com.lorronia.notificationmanager.datalayers.notificationdatabase.database.NotificationsDatabase
import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.Profiles

class ProfileListActivity : BillingAdsActivity(), AdsView, View.OnClickListener, ItemSelectListener {

    var adapter: ProfilesAdapter? = null
    var profiles = mutableListOf<Profiles>()
    private var isAdded = false
    private var isEdited = false
    private var isDeleted = false

    override fun getLayoutResId(): Int = R.layout.activity_profile_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Initializes the activity by loading ads, setting up the toolbar, and loading profile data from the database.
     */
    fun init() {
        // Ads, toolbar, listeners and the list are all set up on each onCreate, so a recreated
        // activity reloads profiles from the database.
        AdsManager.loadBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        setupToolbar()
        setListeners()
        loadProfiles()
    }

    private fun setListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.tvAddProfile).setOnClickListener(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivEnd).setImageResource(R.drawable.ic_back)
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle).text = getString(R.string.profile_list)
    }

    /**
     * Loads profiles from the database, updates the list, and sets up the RecyclerView adapter.
     */
    private fun loadProfiles() {
        // Retrieve all profiles from the database and initialize the adapter with the list
        profiles = NotificationsDatabase.getDatabase(this@ProfileListActivity).getNotificationsDao().getAllProfiles().toMutableList()
        // loadProfiles replaces profiles with a new list and builds a new adapter on it, so
        // positions from onItemSelected always index the list the current adapter shows.
        adapter = ProfilesAdapter(profiles, this)

        // Set the adapter on the RecyclerView to display the list of profiles
        findViewById<CustomRecyclerView>(ViewIds.rvProfileList).adapter = adapter
    }


    /**
     * Opens an activity to edit the specified profile.
     */
    private fun openEditProfile(profile: Profiles) {
        // Create an intent to open the ProfileEditActivity, passing the selected profile as an extra
        val intent = Intent(this@ProfileListActivity, ProfileEditActivity::class.java).apply {
            // The profile goes in under the key "profile"; ProfileEditActivity has to read it with
            // that same key.
            putExtra("profile", profile)
        }

        // Launch ProfileEditActivity for result (request code 3) to handle any edit completion
        startActivityForResult(intent, 3)
    }

    /**
     * Opens an activity to add a new profile.
     */
    private fun openAddProfile() {
        // Create an intent to open the ProfileAddActivity for adding a new profile
        val intent = Intent(this@ProfileListActivity, ProfileAddActivity::class.java)

        // Launch ProfileAddActivity for result (request code 2) to handle the new profile addition
        startActivityForResult(intent, 2)
    }

    /**
     * Handles the result of the ProfileEditActivity or ProfileAddActivity by updating the profile list if successful.
     */
    private fun handleResultCode(resultCode: Int) {
        // If the operation in ProfileEditActivity or ProfileAddActivity was successful
        if (resultCode == Activity.RESULT_OK) {
            // Reload the profile list to reflect any changes made
            loadProfiles()
        }
    }


    override fun onItemSelected(position: Int, action: String?) {
        // Check if the selected action is 'edit' and open the edit profile activity
        if (action == "edit") {
            // Position comes from the adapter and indexes profiles directly; it must be within 0
            // until profiles.size.
            openEditProfile(profiles[position])

            // Check if the selected action is 'delete'
        } else if (action == "delete") {
            // Show a confirmation dialog for deleting the profile
            showDeleteDialog(yesListener = {
                // Delete the profile from the database
                NotificationsDatabase.getDatabase(this).getNotificationsDao().deleteProfile(profiles[position])

                // Remove the profile from the list
                profiles.removeAt(position)
                setDeleted(true)

                // Notify the adapter of data changes
                adapter?.notifyDataSetChanged()

                // Dismiss the current dialog
                getCurrentDialog()?.dismiss()
            })
        }
    }


    /**
     * Sets the delete status of the profile.
     */
    fun setDeleted(deleted: Boolean) {
        isDeleted = deleted
    }

    /**
     * Receives result from ProfileAddActivity or ProfileEditActivity to track additions and edits.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle different requests based on the request code
        when (requestCode) {
            // Request code 2 must match the one passed in openAddProfile. isAdded is set only on
            // RESULT_OK, which the add screen sends once it has stored a profile.
            2 -> { // ProfileAddActivity result
                if (resultCode == Activity.RESULT_OK) isAdded = true  // Set flag indicating a profile was added
                handleResultCode(resultCode)  // Handle the result to update profile list if successful
            }

            // Request code 3 must match openEditProfile; isEdited is set whatever resultCode comes
            // back, since the editor stores each toggle at once but sends RESULT_OK only when the
            // count changed, and only the list reload depends on RESULT_OK.
            3 -> { // ProfileEditActivity result
                isEdited = true  // Set flag indicating a profile was edited
                handleResultCode(resultCode)  // Handle the result to update profile list if successful
            }
        }
    }

    /**
     * Handles the back press event to send the activity result back with flags indicating any changes made.
     */
    override fun onBackPressed() {
        // Create an intent to hold the result data, including flags for add, edit, and delete operations
        val intent = Intent().apply {
            // Keys "edit", "add" and "delete" are what the calling activity reads from the result
            // intent.
            putExtra("edit", isEdited)
            putExtra("add", isAdded)
            putExtra("delete", isDeleted)
        }

        // Define the result code based on whether any changes were made
        val resultCode = if (!isAdded && !isEdited && !isDeleted) {
            Activity.RESULT_CANCELED  // No changes were made
        } else {
            Activity.RESULT_OK  // Changes were made and result is successful
        }

        // Set the result to send back to the calling activity
        setResult(resultCode, intent)
        finish()
    }

    /**
     * Handles button click events for navigating back or adding a new profile.
     */
    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch and is ignored.
        when (v?.id) {
            R.id.ivEnd -> {
                // Handle back navigation action
                onBackPressed()  // Finish the activity and return the result
            }

            R.id.tvAddProfile -> {
                // Open the ProfileAddActivity to add a new profile
                openAddProfile()
            }
        }
    }

    override fun onComplete() {}

    override fun getConsentCallback(): AdsView {
        return this@ProfileListActivity
    }

}
