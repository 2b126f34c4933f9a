/*
 * Orders AppsRestrictionCategory entries by appName with compareValues, so a null name, if
 * allowed, sorts first.
 */
package com.lorronia.notificationmanager.activities

import com.lorronia.notificationmanager.datalayers.notificationdatabase.entities.AppsRestrictionCategory

class AppNameComparator : Comparator<AppsRestrictionCategory> {
    override fun compare(app1: AppsRestrictionCategory, app2: AppsRestrictionCategory): Int {
        return compareValues(app1.appName, app2.appName)
    }
}
