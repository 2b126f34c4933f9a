package app.consent

/**
 * Reports an action id chosen for a package, identified by its package name.
 */
fun interface PackageActionListener {
    fun onPackageAction(packageName: String, actionId: Int)
}
