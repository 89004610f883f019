/*
 * Registers one VpnServiceModule per React context and supplies no view managers, so this package
 * adds only the VpnService native module for JavaScript.
 */
package com.daltanix.lightyearapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VpnServicePackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(VpnServiceModule(reactContext))
        return modules
    }
}
