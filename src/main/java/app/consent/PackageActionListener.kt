package app.consent

/**
 * Reports an action ("share" or "pin") chosen on the package group at a position.
 */
fun interface PackageActionListener {
    fun onPackageAction(action: String, position: Int)
}
