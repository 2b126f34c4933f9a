/*
 * Runs a store version check for one package and turns the outcome into at most one
 * onVersionResult call on the caller's PlayStoreVersionListener. The class implements both
 * VersionResultListener and StoreResultHandler and points its fields at itself. VersionCheckTask
 * therefore reports into the first interface's methods, which forward to the second's, which
 * finally call the caller. The caller's listener rides along as a parameter through every hop, so
 * one checker can serve several checks. A successful result goes through VersionComparator to set
 * mayUpdate.
 */
package app.version

import android.content.Context
import android.content.pm.PackageInfo

class PlayStoreChecker(private val context: Context) : VersionResultListener,
    StoreResultHandler {
    private val resultListener: VersionResultListener
    private val storeHandler: StoreResultHandler
    /**
     * Creates a new VersionCheckTask per call, since an AsyncTask instance can execute only once.
     * Its result arrives later, in onPostExecute on the main thread.
     */
    fun startCheck(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        VersionCheckTask(
            resultListener,
            packageInfo,
            versionCall
        ).execute()
    }

    /**
     * An idle result ends here, so the caller's listener gets no call at all.
     */
    override fun onNoChange(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener) {}
    override fun onNotPublished(
        packageInfo: PackageInfo,
        versionCall: PlayStoreVersionListener
    ) {
        storeHandler.onUnpublished(packageInfo, versionCall)
    }

    override fun onNewerVersion(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    ) {
        versionCall.onVersionResult(installedInfo, storeVersion, lastUpdated, true)
    }

    override fun onSameVersion(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    ) {
        versionCall.onVersionResult(installedInfo, storeVersion, lastUpdated, false)
    }

    override fun onNetworkError(
        installedInfo: PackageInfo,
        versionCall: PlayStoreVersionListener
    ) {
        // Error outcomes send an empty storeVersion, mayUpdate false and a tag in the lastUpdated
        // slot. Callers tell the errors apart only by that tag.
        versionCall.onVersionResult(installedInfo, "", "NetworkError", false)
    }

    override fun onStoreError(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        versionCall.onVersionResult(installedInfo, "", "StoreError", false)
    }

    override fun onStoreFailure(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        storeHandler.onStoreError(packageInfo, versionCall)
    }

    override fun onNetworkFailure(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        storeHandler.onNetworkError(packageInfo, versionCall)
    }

    override fun onIdle(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        storeHandler.onNoChange(packageInfo, versionCall)
    }

    override fun onUnpublished(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener) {
        versionCall.onVersionResult(installedInfo, "", "Unpublished", false)
    }

    override fun onVersionCheck(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    ) {
        // Reached only from a successful check; the comparator alone picks between the newer and
        // same branches.
        if (VersionComparator.isUpdateAvailable(
                context,
                installedInfo,
                storeVersion,
                lastUpdated
            )
        ) {
            storeHandler.onNewerVersion(installedInfo, storeVersion, lastUpdated, versionCall)
        } else {
            storeHandler.onSameVersion(installedInfo, storeVersion, lastUpdated, versionCall)
        }
    }

    /**
     * Both fields point at this object, so the task's callbacks and the follow-up handler calls
     * all land back in this class.
     */
    init {
        this.resultListener = this
        this.storeHandler = this
    }
}
