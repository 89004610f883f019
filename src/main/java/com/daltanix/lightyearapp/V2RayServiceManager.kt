/*
 * Drives one shared V2Ray core for a service reached through ServiceControl. Call
 * setServiceControl first: it stores the reference and sets the core's paths and native context.
 * Until then, start, stop and the setup, protect and shutdown callbacks return early.
 * startV2rayPoint configures and runs the core and records the result in
 * SimpleVpnService.connectionStatus. The core then calls V2RayCallback to set up, protect sockets
 * for and shut down the service.
 */
package com.daltanix.lightyearapp

import android.app.Service
import android.util.Log
import go.Seq
import java.lang.ref.SoftReference
import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet

internal object V2RayServiceManager {

    private const val NOTIFICATION_ID = 1
    private const val TAG = "V2RayServiceManager"
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    private val NOTIFICATION_ICON_THRESHOLD = 3000
    /**
     * Created once with its callback, so every run reuses this core and the settings written
     * before it.
     */
    private val v2rayPoint: V2RayPoint = Libv2ray.newV2RayPoint(V2RayCallback())
    /**
     * Held softly, so the service can become unreachable and the callbacks then fall back to their
     * failure codes.
     */
    private var serviceControl: SoftReference<ServiceControl>? = null

    fun getV2rayPoint(): V2RayPoint {
        return v2rayPoint
    }

    fun getServiceControl(): SoftReference<ServiceControl>? {
        return serviceControl
    }

    fun startV2rayPoint(config: String, domainName: String) {
        Log.d(TAG, "startV2rayPoint invoked")
        val service = getService() ?: return
        // A second start while the core is running is ignored and keeps the current config.
        if (v2rayPoint.isRunning) {
            return
        }
        v2rayPoint.configureFileContent = config
        v2rayPoint.domainName = domainName
        v2rayPoint.enableLocalDNS = false
        v2rayPoint.forwardIpv6 = false
        v2rayPoint.proxyOnly = false
        // Any exception from the loop sets the status to not_connected instead of reaching the
        // caller.
        try {
            v2rayPoint.runLoop()
            SimpleVpnService.connectionStatus = "connected"
        } catch (e: Exception) {
            Log.d(service.packageName, e.toString())
            SimpleVpnService.connectionStatus = "not_connected"
        }
    }

    private fun getService(): Service? {
        return serviceControl?.get()?.getService()
    }

    fun setServiceControl(value: SoftReference<ServiceControl>?) {
        serviceControl = value
        getService()?.applicationContext?.let { applicationContext ->
            var vpn_config_directory = applicationContext.filesDir.toString()
            // Turns the files directory into its parent path; for example, /data/user/0/app/files
            // becomes /data/user/0/app/.
            vpn_config_directory = vpn_config_directory.replace("files", "")
            v2rayPoint.packageName = vpn_config_directory
            v2rayPoint.packageCodePath = applicationContext.applicationInfo.nativeLibraryDir + "/"
            Seq.setContext(applicationContext)
        }
    }

    /**
     * Stop V2Ray
     */
    fun stopV2rayPoint() {
        Log.d(TAG, "stopV2rayPoint invoked")
        val service = getService() ?: return
        if (v2rayPoint.isRunning) {
            try {
                v2rayPoint.stopLoop()
            } catch (e: Exception) {
                Log.d(service.packageName, e.toString())
            }
        }
    }

    private class V2RayCallback : V2RayVPNServiceSupportsSet {
        override fun onEmitStatus(status: Long, message: String?): Long {
            return 0
        }

        override fun protect(fd: Long): Long {
            val serviceControl = serviceControl?.get() ?: return 0
            // Maps the result to the core's codes: 0 when protected, 1 when not; a missing control
            // returns 0 above.
            return (if (serviceControl.vpnProtect(fd.toInt())) 0 else 1).toLong()
        }

        override fun prepare(): Long {
            return 0
        }

        override fun setup(parameters: String): Long {
            // Returns 0 once the service starts, and -1 when the control is gone or starting
            // throws.
            val serviceControl = serviceControl?.get() ?: return -1
            Log.d(TAG, parameters)
            return try {
                serviceControl.startService(parameters)
                0
            } catch (e: Exception) {
                Log.d(serviceControl.getService()?.packageName, e.toString())
                -1
            }
        }

        override fun shutdown(): Long {
            val serviceControl = serviceControl?.get() ?: return -1
            return try {
                serviceControl.stopService()
                0
            } catch (e: Exception) {
                Log.d(serviceControl.getService()?.packageName, e.toString())
                -1
            }
        }
    }
}
