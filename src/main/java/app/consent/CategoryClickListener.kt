/*
 * Reports a category click at a position; isSelected defaults to false.
 */
package app.consent

import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory

interface CategoryClickListener {
    fun onCategoryClick(category: AppsRestrictionCategory?, position: Int, isSelected: Boolean = false)
}
