package com.daltanix.lightyearapp

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The hosts' part around the module. React Native's: it takes the module from VpnServicePackage,
 * resumes the app's screen and calls the module's @ReactMethods. Android's: the user consents to
 * the VPN or refuses, started services run and broadcasts arrive.
 */
internal class ReactHost(resumed: Boolean = true) {
    val application = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(application)
    val module = VpnServicePackage().createNativeModules(context).first { it.name == "VpnService" }
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var service: ServiceController<SimpleVpnService>? = null
    /** What the last call's promise first settled with: the resolved value or the rejection's message. */
    var value: Any? = null

    init {
        // A fresh start of the app: no core running, no service and not connected.
        V2RayServiceManager.setServiceControl(null)
        V2RayServiceManager.getV2rayPoint().let { if (it.isRunning) it.stopLoop() }
        SimpleVpnService.connectionStatus = "not_connected"
        if (resumed) context.onHostResume(activity)
    }

    fun install(packageName: String, label: String, requestsInternet: Boolean) {
        shadowOf(application.packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info ->
                info.packageName = packageName
                info.nonLocalizedLabel = label
            }
            if (requestsInternet) it.requestedPermissions = arrayOf("android.permission.INTERNET")
        })
    }

    /** Calls the @ReactMethod of that name and tells what its promise did first, as React Native keeps only that. */
    fun call(method: String, vararg args: Any?): String {
        var result: String? = null
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, settle, values ->
            if (result == null) {
                value = values[0]
                result = if (settle.name == "resolve") "$method -> ${values[0]}" else "$method rejected: ${values[0]}"
            }
            null
        } as Promise
        module.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
            .invoke(module, *args, promise)
        return result ?: "$method: promise not settled"
    }

    fun android(consent: Boolean = true) {
        if (shadowOf(activity).nextStartedActivityForResult?.requestCode == 1) {
            context.onActivityResult(activity, 1, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(SimpleVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The start: `mvn -q test -Dtest=ReactHostExample -Dcalls=<file>` installs the file's "apps", then
 * makes its "calls" through ReactHost, printing one line each.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowVpnServiceBuilder::class])
class ReactHostExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val input = JSONObject(File(System.getProperty("calls")).readText())
        val host = ReactHost()
        val apps = input.optJSONArray("apps")
        for (i in 0 until (apps?.length() ?: 0)) {
            val app = apps.getJSONArray(i)
            host.install(app.getString(0), app.getString(1), app.getBoolean(2))
        }
        val calls = input.getJSONArray("calls")
        for (i in 0 until calls.length()) {
            val call = calls.getJSONArray(i)
            println(host.call(call.getString(0), *Array(call.length() - 1) { call.get(it + 1) }))
            host.android()
        }
    }
}
