/*
 * Decides whether the store's version is newer than the installed one. isUpdateAvailable returns
 * false on an exact string match and otherwise asks isStoreNewer. That method reads the store
 * version as a number with its dots removed. A positive number sends both versions, split on dots,
 * to compareVersionParts. Zero, from "0" or an unparseable string, falls back to isNewerBuild,
 * which compares the install time with the store's last-updated date.
 */
package app.version

import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import app.dialog.formatDate
import app.dialog.parseDate
import java.util.LinkedList

object VersionComparator {
    /**
     * The installed millisecond string goes through formatDate and then parseDate, so both sides
     * are compared after the same parseDate step. The result is true only when the store date
     * parses to a larger value. A formatDate failure leaves formattedDate empty, and the method
     * returns false.
     */
    private fun isNewerBuild(date: String?, lastUpdated: String?): Boolean {
        var newerBuild = false
        var formattedDate: String? = ""
        try {
            formattedDate = formatDate(date?.toLong())
        } catch (numberFormatException: NumberFormatException) {
            numberFormatException.printStackTrace()
        }
        if (!TextUtils.isEmpty(formattedDate)) {
            var installedLong: Long = 0
            var storeLong: Long = 0
            try {
                // Both parses share one try. If the installed side fails, storeLong is never set
                // and stays 0. A null lastUpdated throws at its !!, is caught, and also leaves
                // storeLong at 0.
                installedLong = formattedDate?.let { parseDate(it) }!!
                storeLong = lastUpdated?.let { parseDate(it) }!!
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            if (storeLong > installedLong) {
                newerBuild = true
            }
        }
        return newerBuild
    }

    // Pads the shorter version's parts with zeros, then compares the running concatenation of the parts.
    private fun compareVersionParts(
        installedParts: MutableList<String>,
        storeParts: MutableList<String>,
    ): Boolean {
        // The first parts are compared as numbers before any padding, e.g. installed "1.9" against
        // store "2.0" returns true at once. A non-numeric first part is printed and the code moves
        // on.
        var storeVersionNumber: Int
        try {
            storeVersionNumber = Integer.parseInt(storeParts[0])
            val currentVersionNumber = Integer.parseInt(installedParts[0])
            if (storeVersionNumber > currentVersionNumber) {
                return true
            }
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
        }
        // Padding touches only the shorter list. z equals the size when the step fires, so diff is
        // always 0 and exactly one "0" is appended, e.g. a part "5" against "100" becomes "50"; a
        // missing part is added as "0". This loop stops one short of installedParts.size.
        if (installedParts.size > storeParts.size) {
            try {
                for (i in 0 until installedParts.size - 1) {
                    val storeVersionSize = if (i <= storeParts.size - 1) {
                        storeParts[i].length
                    } else {
                        0
                    }
                    val currentVersionSize = installedParts[i].length
                    if (currentVersionSize > storeVersionSize) {
                        for (z in 0 until currentVersionSize) {
                            if (z == storeVersionSize) {
                                var diff = storeVersionSize - z
                                if (diff < 0) {
                                    diff = 0
                                }

                                val extraZeros = StringBuilder()
                                if (i <= storeParts.size - 1) {
                                    extraZeros.append(storeParts[i])
                                }
                                var j = 0
                                while (j <= diff) {
                                    extraZeros.append("0")
                                    j++
                                }
                                if (storeVersionSize == 0) {
                                    storeParts.add(extraZeros.toString())
                                } else {
                                    storeParts[i] = extraZeros.toString()
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } else if (installedParts.size < storeParts.size) {
            // Example: installed "1.2" against store "1.2.3". The third index has no installed
            // part, so "0" is added and the lists become [1,2,0] and [1,2,3].
            try {
                for (j in 0 until storeParts.size) {
                    val currentVersionSize = if (j <= installedParts.size - 1) {
                        installedParts[j].length
                    } else {
                        0
                    }
                    val storeVersionSize = storeParts[j].length
                    if (currentVersionSize < storeVersionSize) {
                        for (z in 0 until storeVersionSize) {
                            if (z == currentVersionSize) {
                                var diff = currentVersionSize - z
                                if (diff < 0) {
                                    diff = 0
                                }

                                val extraZeros = StringBuilder()
                                if (j <= installedParts.size - 1) {
                                    extraZeros.append(installedParts[j])
                                }
                                var k = 0
                                while (k <= diff) {
                                    extraZeros.append("0")
                                    k++
                                }
                                if (currentVersionSize == 0) {
                                    installedParts.add(extraZeros.toString())
                                } else {
                                    installedParts[j] = extraZeros.toString()
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // Parts are joined into growing numbers and compared at each step. [1,2,0] against [1,2,3]
        // gives 1/1, 12/12, then 120/123, so true; "1.2" against "1.10" gives 12/110, also true. A
        // failed parse, including a joined value beyond Int range, keeps that side's previous
        // number.
        try {
            var version1 = 0
            var version2 = 0
            for (i in installedParts.indices) {
                try {
                    if (i == 0) {
                        try {
                            version1 = Integer.parseInt(installedParts[i])
                        } catch (exception: Exception) {
                        }
                        version2 = Integer.parseInt(storeParts[i])
                    } else {
                        try {
                            version1 = Integer.valueOf(version1.toString() + installedParts[i])
                        } catch (exception: Exception) {
                        }
                        version2 = Integer.valueOf(version2.toString() + storeParts[i])
                    }
                } catch (exception: Exception) {
                }
                if (version1 < version2) {
                    return true
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return false
    }

    fun isUpdateAvailable(
        context: Context,
        installedInfo: PackageInfo,
        storeVersion: String?,
        lastUpdated: String?
    ): Boolean {
        // Returns false at once when versionName equals the store string. The install's
        // lastUpdateTime is passed on as a decimal millisecond string for the date fallback.
        val currentVersion = installedInfo.versionName
        val date = java.lang.Long.toString(installedInfo.lastUpdateTime)
        return if (currentVersion == storeVersion) {
            false
        } else {
            isStoreNewer(currentVersion, storeVersion, date, lastUpdated)
        }
    }

    private fun isStoreNewer(
        currentVersion: String?, storeVersion: String?,
        date: String, lastUpdated: String?,
    ): Boolean {
        var intStoreVersion: Long? = null
        if (storeVersion != null) {
            try {
                intStoreVersion = java.lang.Long.parseLong(
                    storeVersion.replace(
                        Regex("\\."),
                        "",
                    ),
                )
            } catch (ex: NumberFormatException) {
                intStoreVersion = 0L
            }
        }
        // A store version of 0, including the "0" VersionCheckTask substitutes or any string that
        // fails to parse, skips the part comparison and falls back to dates.
        if (intStoreVersion!! > 0L) {
            // Trailing empty parts are dropped, so "1.2." splits to [1, 2]. The LinkedList copies
            // give compareVersionParts lists it can grow and rewrite.
            val currentVersionValues =
                currentVersion?.split(
                    Regex("\\."),
                )?.dropLastWhile { it.isEmpty() }?.toMutableList()
            val storeVersionValues =
                storeVersion?.split(
                    Regex("\\."),
                )?.dropLastWhile { it.isEmpty() }?.toMutableList()
            return compareVersionParts(
                LinkedList(currentVersionValues),
                LinkedList(storeVersionValues),
            )
        }
        return isNewerBuild(date, lastUpdated)
    }
}
