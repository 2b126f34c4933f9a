package app.consent

/**
 * Listener for item selection callbacks, passing a position and a string.
 */
fun interface ItemSelectListener {
    /**
     * Called when an item is selected.
     * @param position the position of the selected item
     * @param selectedItem the selected item as a string
     */
    fun onItemSelected2(position: Int, selectedItem: String?)
}
