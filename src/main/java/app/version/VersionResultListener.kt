package app.version

import android.content.pm.PackageInfo

/**
 * First-stage callbacks from VersionCheckTask's onPostExecute, one per result code. Each passes
 * along the caller's PlayStoreVersionListener so PlayStoreChecker can route the result onward.
 */
interface VersionResultListener {
    fun onNotPublished(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onStoreFailure(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onNetworkFailure(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onIdle(packageInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onVersionCheck(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    )
}
