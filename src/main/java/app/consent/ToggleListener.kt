/*
 * Reports a toggle: the position and whether it is now checked.
 */
package app.consent

fun interface ToggleListener {
    fun onToggled(position: Int, isChecked: Boolean)
}
