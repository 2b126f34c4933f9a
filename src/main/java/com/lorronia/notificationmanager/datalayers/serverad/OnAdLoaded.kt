/*
 * Callback contract with one method that receives a boolean load status.
 */
package com.lorronia.notificationmanager.datalayers.serverad

interface OnAdLoaded {
    fun adLoad(status: Boolean)
}
