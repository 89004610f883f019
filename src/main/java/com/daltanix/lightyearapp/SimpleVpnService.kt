/*
 * Runs the device VPN tunnel for the V2Ray core and takes it down on request. onStartCommand saves
 * the DNS server and per-app settings from the start intent's extras, registers this service with
 * V2RayServiceManager and starts the core with the config. startService, reached through
 * ServiceControl, builds the tunnel from the core's parameters and the saved fields, so it must
 * run after onStartCommand. stopService closes the tunnel, resets the shared connectionStatus and
 * stops the service, and a "stop_vpn" broadcast stops the core.
 */
package com.daltanix.lightyearapp

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.lang.ref.SoftReference
import java.net.InetAddress

internal class SimpleVpnService : VpnService(), ServiceControl {

    /**
     * Descriptor of the established tunnel, null while none is up.
     */
    private var mInterface: ParcelFileDescriptor? = null
    /**
     * Set only in onStartCommand; reading these first throws UninitializedPropertyAccessException.
     */
    private lateinit var dnsServer: String
    private lateinit var vpnByApps: String
    private lateinit var vpnByAppsMode: String

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            V2RayServiceManager.stopV2rayPoint()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // disconnect sends "stop_vpn" from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stopReceiver, IntentFilter("stop_vpn"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stopReceiver, IntentFilter("stop_vpn"))
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the service.
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without extras nothing starts; START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        val extras = intent?.extras ?: return START_NOT_STICKY
        dnsServer = extras.getString("dnsServer", "")
        vpnByApps = extras.getString("vpnByApps", "")
        vpnByAppsMode = extras.getString("vpnByAppsMode", "")
        // The soft reference lets the manager reach this service without keeping it alive.
        V2RayServiceManager.setServiceControl(SoftReference(this))
        V2RayServiceManager.startV2rayPoint(extras.getString("configString", ""), extras.getString("domainName", ""))
        return START_NOT_STICKY
    }

    override fun getService(): Service {
        return this
    }

    /**
     * parameters are the core's tunnel settings, space-separated "letter,values" items: m is the
     * MTU, a an address and r a route, each with its prefix length.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun startService(parameters: String?) {
        val builder = Builder()
        parameters.orEmpty().split(" ").map { it.split(",") }.forEach {
            when (it[0]) {
                "m" -> builder.setMtu(it[1].toInt())
                "a" -> builder.addAddress(InetAddress.getByName(it[1]), it[2].toInt())
                "r" -> builder.addRoute(InetAddress.getByName(it[1]), it[2].toInt())
            }
        }
        builder.addDnsServer(InetAddress.getByName(dnsServer))
        // An app that is not installed throws NameNotFoundException.
        vpnByApps.split(",").filter { it.isNotEmpty() }.forEach {
            when (vpnByAppsMode) {
                "allow" -> builder.addAllowedApplication(it)
                "disallow" -> builder.addDisallowedApplication(it)
            }
        }
        // establish returns null when the app lacks VPN consent, leaving mInterface null.
        mInterface = builder.establish()
    }

    override fun stopService() {
        mInterface?.close()
        mInterface = null
        // Reset here so later status reads see the tunnel gone.
        connectionStatus = "not_connected"
        stopSelf()
    }

    /**
     * A protected socket bypasses the tunnel, so the core's own connections do not loop back into
     * it.
     */
    override fun vpnProtect(socket: Int): Boolean {
        return protect(socket)
    }

    companion object {
        var connectionStatus = "not_connected"
    }
}
