package app.consent

/**
 * Listener for item selection callbacks, passing a position and a string.
 */
fun interface ItemSelectListener {
    /**
     * Called when an item is selected.
     * @param position the position of the selected item
     * @param action the action chosen on the item, such as "edit" or "delete"
     */
    fun onItemSelected(position: Int, action: String?)
}
