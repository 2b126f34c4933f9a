/*
 * Pairs an app name with a mutable selection flag for list display.
 */
package com.lorronia.notificationmanager.datalayers.notificationdatabase.models

data class AppListJsonModel(
    val appName: String,
    var isSelected:Boolean,
)
