/*
 * Fetches the store's details page for a package on a background thread. It finds the divs
 * labelled "updated" and "current version" and reads the first span under each label's parent as
 * the date and the version. doInBackground reduces the outcome to an Int code and keeps the two
 * strings in fields. onPostExecute then maps that code to one VersionResultListener call on the
 * main thread. Each task instance serves a single check.
 */
package app.version

import android.content.pm.PackageInfo
import android.os.AsyncTask
import android.os.Build
import app.dialog.formatUpdateDate
import com.common.module.storage.AppPref
import java.io.IOException
import java.net.UnknownHostException
import org.jsoup.HttpStatusException
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

class VersionCheckTask(
    private val resultListener: VersionResultListener,
    private val packageInfo: PackageInfo,
    private val versionCallback: PlayStoreVersionListener
) : AsyncTask<String, Int, Int>() {
    /**
     * Result codes returned by doInBackground and dispatched in onPostExecute; 0 means the page
     * yielded both a version and a date.
     */
    private var successCode: Int = 0
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private var storeVersion: String? = null
    private var lastUpdated: String? = null
    private val idleCode: Int = 1
    private val networkErrorCode: Int = 2
    private val unpublishedCode: Int = 3
    private val storeErrorCode: Int = 4

    private fun isVersionNumber(version: String): Boolean {
        // matches needs the whole string to fit: exactly five characters with a digit in the
        // middle. So "1.2.3" passes and "10.2.3" does not.
        return Regex("..[0-9]..").matches(version)
    }

    /**
     * Records the parent of a div whose entire text, descendants included, equals one of the two
     * labels. The one-slot arrays let the stream lambda write results back. This path has no early
     * exit, so every div is scanned and a later match replaces an earlier one.
     */
    private fun scanElement(
        updatedHolder: Array<Element?>,
        found: IntArray,
        currentHolder: Array<Element?>,
        element: Element
    ) {
        if (element.text() == "updated") {
            updatedHolder[0] = element.parent()
            found[0]++
        }
        if (element.text() == "current version") {
            currentHolder[0] = element.parent()
            found[0]++
        }
        if (found[0] == 2) {
        }
    }

    override fun doInBackground(vararg notused: String): Int {
        var code: Int
        try {
            val appId = packageInfo.packageName
            // The base comes from the AppPref key STORE_BASE_URL, with a default if unset. It must
            // end in a slash, since the path is appended directly.
            val playStoreUrl = AppPref.getInstance().getValue("STORE_BASE_URL", "https://play.google.com/") + "store/apps/details?id=$appId"
            val doc = Jsoup.connect(playStoreUrl).get()
            val allElements = doc.getElementsByTag("div")
            val updatedHolder = arrayOfNulls<Element>(1)
            val currentHolder = arrayOfNulls<Element>(1)
            val found = intArrayOf(0)

            // Collection.stream() needs API 24, so older devices use the iterator loop instead.
            // That loop stops once two label hits have been counted.
            if (Build.VERSION.SDK_INT >= 24) {
                allElements.stream().forEach { el -> scanElement(updatedHolder, found, currentHolder, el) }
            } else {
                val iterator = allElements.iterator()

                while (iterator.hasNext()) {
                    val element = iterator.next()
                    if (element.text() == "updated") {
                        updatedHolder[0] = element.parent()
                        found[0]++
                    }

                    if (element.text() == "current version") {
                        currentHolder[0] = element.parent()
                        found[0]++
                    }

                    if (found[0] == 2) {
                        break
                    }
                }
            }

            // The first span under each label's parent holds the value. If a parent has no span,
            // get(0) throws and the outer catch reports a network error.
            val updatedText = updatedHolder[0]?.getElementsByTag("span")?.get(0)?.text()
            storeVersion = currentHolder[0]?.getElementsByTag("span")?.get(0)?.text()
            if (updatedText != null) {
                lastUpdated = formatUpdateDate(updatedText)
            }

            // No version means unpublished, a version without a date means a store error, and both
            // together mean success.
            if (storeVersion == null) {
                code = unpublishedCode
            } else if (lastUpdated == null) {
                code = storeErrorCode
            } else if (lastUpdated != null) {
                code = successCode
            } else if (storeVersion != null) {
                val version = storeVersion
                code = if (isVersionNumber(version!!)) {
                    successCode
                } else {
                    storeErrorCode
                }
            } else {
                code = successCode
            }
        } catch (e: UnknownHostException) {
            code = networkErrorCode
        } catch (e: HttpStatusException) {
            code = unpublishedCode
        } catch (e: IOException) {
            code = networkErrorCode
        } catch (e: IllegalStateException) {
            code = networkErrorCode
        } catch (e: ExceptionInInitializerError) {
            code = networkErrorCode
        } catch (e: Exception) {
            code = networkErrorCode
        }

        return code
    }

    override fun onPostExecute(result: Int?) {
        // On success the version must read as an Int once its dots are removed. "2.5.1" becomes
        // 251 and is passed on unchanged. An empty version, "abc" or "2147.48364.8" (2147483648,
        // beyond Int) sends "0" instead.
        if (result != null && result == successCode) {
            val version = storeVersion
            if (!version.isNullOrEmpty()) {
                try {
                    java.lang.Integer.parseInt(
                        version.replace(
                            Regex("\\."),
                            ""
                        )
                    )
                    resultListener.onVersionCheck(packageInfo, storeVersion, lastUpdated, versionCallback)
                } catch (e: NumberFormatException) {
                    resultListener.onVersionCheck(packageInfo, "0", lastUpdated, versionCallback)
                }
            } else {
                resultListener.onVersionCheck(packageInfo, "0", lastUpdated, versionCallback)
            }
        } else if (result == null || result != networkErrorCode) {
            if (result == null || result != idleCode) {
                if (result == null || result != unpublishedCode) {
                    if (result != null && result == storeErrorCode) {
                        resultListener.onStoreFailure(packageInfo, versionCallback)
                    }
                } else {
                    resultListener.onNotPublished(packageInfo, versionCallback)
                }
            } else {
                resultListener.onIdle(packageInfo, versionCallback)
            }
        } else {
            resultListener.onNetworkFailure(packageInfo, versionCallback)
        }
    }
}
