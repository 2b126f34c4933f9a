/*
 * Wraps a mutable list of AppsRestrictionCategory entities under a single data field.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.models

import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory

data class StringListModel(
    val data:MutableList<AppsRestrictionCategory>
)
