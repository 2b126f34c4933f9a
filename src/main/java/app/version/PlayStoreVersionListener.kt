package app.version

import android.content.pm.PackageInfo

/**
 * Receives one store version check's result; mayUpdate flags an available update.
 */
interface PlayStoreVersionListener {
    fun onVersionResult(
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?,
        mayUpdate: Boolean
    )
}
