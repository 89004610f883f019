/*
 * Bridges JavaScript, under the module name VpnService, to VPN consent, the tunnel service,
 * connection status, installed apps, manifest metadata and decryption. connect saves the tunnel
 * parameters in fields, then starts SimpleVpnService at once or waits for consent in
 * onActivityResult. Both paths end in startRunner, which reads those fields. The shared state is
 * SimpleVpnService.connectionStatus, which this module reads and overwrites. Each method answers
 * through its promise and mostly resolves a fallback rather than rejecting.
 */
package com.daltanix.lightyearapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class VpnServiceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {
    override fun getName(): String {
        return "VpnService"
    }

    private val context: ReactApplicationContext

    init {
        context = reactContext
        context.addActivityEventListener(this)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 pairs with the consent intent started in connect. Only a granted
        // consent starts the runner.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startRunner()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // do nothing
    }

    /**
     * Reads two hex digits per byte; for example, "0aff" gives 0x0a and 0xff (-1 as a signed
     * byte). Integer division leaves out a trailing odd digit.
     */
    private fun String.hexStringToByteArray(): ByteArray {

        val result = ByteArray(length / 2)

        for (i in 0 until length / 2) {
            val firstIndex = i * 2
            val secondIndex = firstIndex + 2

            result[i] = substring(firstIndex, secondIndex).toInt(16).toByte()
        }

        return result
    }
    @ReactMethod
    fun deleteCache(promise: Promise) {
        Log.d(TAG, "deleteCache invoked")
        promise.resolve(context.cacheDir.deleteRecursively())
    }

    @ReactMethod
    fun decrypt(hex: String, promise: Promise) {
        try {
            val keyString = "BASE64_AES_KEY_PLACEHOLDER"
            val keyBytes = Base64.decode(keyString, Base64.DEFAULT)
            val key = SecretKeySpec(keyBytes, "AES")

            // The input is the IV in hex, a colon, then the ciphertext in hex; a missing part
            // throws and resolves empty.
            val data = hex.split(":")
            val iv = data[0].hexStringToByteArray()

            val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))

            val decrypted = cipher.doFinal(data[1].hexStringToByteArray())
            val decryptedText = String(decrypted, Charsets.UTF_8)
            promise.resolve(decryptedText)
        } catch (e: Exception) {
            // Any failure, including a wrong key or bad padding, resolves an empty string instead
            // of rejecting.
            promise.resolve("")
        }
    }

    @ReactMethod
    fun getMetadataByName(name: String, promise: Promise) {
        try {
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // A name absent from the bundle resolves null, while an exception resolves an empty
            // string.
            val value = appInfo.metaData.getString(name)
            promise.resolve(value)
        } catch (e: Exception) {
            promise.resolve("")
        }
    }

    @ReactMethod
    fun getConnectionStatus(promise: Promise) {
        promise.resolve(SimpleVpnService.connectionStatus)
    }

    @ReactMethod
    fun setConnectionStatus(status: String, promise: Promise) {
        Log.d(TAG, "setConnectionStatus invoked")
        // Overwrites the shared status, which decides whether the next connect goes ahead.
        SimpleVpnService.connectionStatus = status
        promise.resolve(status)
    }

    /**
     * connect fills these and startRunner reads them, possibly later from onActivityResult;
     * reading them before connect throws because they are lateinit.
     */
    private lateinit var configString: String
    private lateinit var domainName: String
    private lateinit var dnsServer: String
    private lateinit var vpnByApps: String
    private lateinit var vpnByAppsMode: String

    @ReactMethod
    fun connect(
        configString: String,
        domainName: String,
        dnsServer: String,
        vpnByApps: String,
        vpnByAppsMode: String,
        promise: Promise
    ) {
        Log.d(TAG, "connect invoked")
        // Rejects and returns when there is no activity, since the consent screen needs one.
        currentActivity ?: promise.reject("Activity doesn't exist")
            .also { return }

        val connectionStatus = SimpleVpnService.connectionStatus
        // Only the exact status not_connected lets a new connection start; any other status is
        // returned as it is.
        if (connectionStatus != "not_connected") {
            promise.resolve(connectionStatus)
            return
        }

        this.configString = configString
        this.domainName = domainName
        this.dnsServer = dnsServer
        this.vpnByApps = vpnByApps
        this.vpnByAppsMode = vpnByAppsMode

        try {
            // prepare returns a consent intent when this app is not yet approved, or null when it
            // already is.
            VpnService.prepare(context).let {
                if (it != null)
                    currentActivity?.startActivityForResult(it, 1)
                else
                    startRunner()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Error preparing vpn service")
        }
        // Resolves connecting even when prepare threw, so the caller must read the status to learn
        // the outcome.
        promise.resolve("connecting")
    }

    @ReactMethod
    fun getApps(promise: Promise) {
        val result = Arguments.createArray()
        val packageManager = context.packageManager
        Log.d(TAG, "getApps invoked")
        packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter {
                // Leaves out this app, always lists the system package android, and keeps the
                // others only if they request INTERNET.
                when (it.packageName) {
                    "com.daltanix.lightyearapp" -> false
                    "android" -> true
                    else -> it.requestedPermissions?.contains("android.permission.INTERNET") ?: false
                }
            }
            .forEach {
                val app = Arguments.createMap()
                app.putString("packageName", it.packageName)
                app.putString(
                    "appName",
                    it.applicationInfo.loadLabel(packageManager).toString().trim()
                )
                app.putString(
                    "icon",
                    Utility.convert(packageManager.getApplicationIcon(it.applicationInfo))
                )
                result.pushMap(app)
            }
        promise.resolve(result)
    }

    private fun startRunner() {
        Log.d(TAG, "startRunner invoked")
        // putExtra returns the same intent, so let yields it after the last extra.
        val intent = Intent(context, SimpleVpnService::class.java).let {
            it.putExtra("configString", configString)
            it.putExtra("domainName", domainName)
            it.putExtra("dnsServer", dnsServer)
            it.putExtra("vpnByApps", vpnByApps)
            it.putExtra("vpnByAppsMode", vpnByAppsMode)
        }
        context.startService(intent)
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        Log.d(TAG, "disconnect invoked")
        // Only broadcasts the stop action; the not_connected it resolves is not written to the
        // shared status here.
        context.sendBroadcast(Intent("stop_vpn"))
        promise.resolve("not_connected")
    }
    companion object {
        private const val TAG = "VpnServiceModule"
    }
}
