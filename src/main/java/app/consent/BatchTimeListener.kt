package app.consent

/**
 * Listener interface for batch time selection.
 */
fun interface BatchTimeListener {

    /** Called when a time has been selected */
    fun onTimeSelected(selectedTime: Long)
}
