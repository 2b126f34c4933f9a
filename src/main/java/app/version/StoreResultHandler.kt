package app.version

import android.content.pm.PackageInfo

/**
 * Second stage of the version-check callbacks, with one method per final outcome. Each method
 * carries the caller's PlayStoreVersionListener so the implementation can deliver the result. In
 * PlayStoreChecker, onNoChange does nothing and the others each call onVersionResult.
 */
interface StoreResultHandler {
    fun onNoChange(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onNewerVersion(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    )

    fun onSameVersion(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        versionCall: PlayStoreVersionListener
    )

    fun onNetworkError(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onUnpublished(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener)

    fun onStoreError(installedInfo: PackageInfo, versionCall: PlayStoreVersionListener)
}
