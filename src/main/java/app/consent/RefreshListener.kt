package app.consent

/**
 * Listener with a single no-argument refresh callback.
 */
fun interface RefreshListener {
    /**
     * Takes no arguments, so the implementer must fetch fresh state itself.
     */
    fun onRefresh()
}
