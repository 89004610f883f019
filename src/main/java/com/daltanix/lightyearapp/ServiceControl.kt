/*
 * Lets the V2Ray manager reach its hosting service, start or stop it, and protect sockets.
 */
package com.daltanix.lightyearapp

import android.app.Service
import android.content.pm.PackageManager

internal interface ServiceControl {
    fun getService(): Service?
    @Throws(PackageManager.NameNotFoundException::class)
    fun startService(parameters: String?)
    fun stopService()
    fun vpnProtect(socket: Int): Boolean
}
