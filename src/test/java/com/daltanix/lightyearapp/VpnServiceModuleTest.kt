/*
 * Tests the module's non-tunnel methods: cache deletion, manifest metadata, decryption, the status
 * field, rejection without an activity and the app list. Each test builds a fresh ReactHost and
 * reads what the promise settled with, as text from call or as host.value.
 */
package com.daltanix.lightyearapp

import android.os.Bundle
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowVpnServiceBuilder::class])
class VpnServiceModuleTest {
    @Test
    fun deleteCacheRemovesTheCachedFiles() {
        val host = ReactHost()
        val file = File(host.application.cacheDir, "cached").apply { writeText("x") }
        assertEquals("deleteCache -> true", host.call("deleteCache"))
        assertFalse(file.exists())
    }

    @Test
    fun getMetadataByNameReadsTheApplicationsMetaData() {
        val host = ReactHost()
        // Edits the installed package's info in place, so the module reads this metadata.
        shadowOf(host.application.packageManager).getInternalMutablePackageInfo(host.application.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("server", "vpn.example.com") }
        assertEquals("getMetadataByName -> vpn.example.com", host.call("getMetadataByName", "server"))
        // A missing key resolves with null rather than rejecting.
        assertEquals("getMetadataByName -> null", host.call("getMetadataByName", "port"))
    }

    @Test
    fun decryptResolvesEmptyWithThePlaceholderKey() {
        assertEquals("decrypt -> ", ReactHost().call("decrypt", "000102030405060708090a0b0c0d0e0f:00"))
    }

    @Test
    fun getConnectionStatusResolvesWhatWasSet() {
        val host = ReactHost()
        // The status is any string; connecting is stored and read back unchanged.
        host.call("setConnectionStatus", "connecting")
        assertEquals("getConnectionStatus -> connecting", host.call("getConnectionStatus"))
    }

    @Test
    fun connectWithoutAnActivityIsRejected() {
        // No resumed activity, so connect rejects and android() finds no consent request or
        // service to start.
        val host = ReactHost(resumed = false)
        val call = host.call("connect", "{}", "example.com", "192.0.2.1", "", "allow")
        host.android()
        assertEquals("connect rejected: Activity doesn't exist", call)
        assertNull(host.service)
    }

    @Test
    fun getAppsListsTheAppsThatRequestInternetWithTheirIcons() {
        val host = ReactHost()
        // The label's spaces are trimmed in the result; the notes app is left out because it does
        // not request INTERNET.
        host.install("org.example.browser", " Browser ", true)
        host.install("org.example.notes", "Notes", false)
        host.call("getApps")
        val apps = host.value as ReadableArray
        assertEquals(1, apps.size())
        val app = apps.getMap(0)!!
        assertEquals("org.example.browser", app.getString("packageName"))
        assertEquals("Browser", app.getString("appName"))
        val png = Base64.decode(app.getString("icon"), Base64.NO_WRAP)
        // The first four bytes are the PNG signature, 0x89 then "PNG", showing the icon is a
        // Base64 PNG.
        assertEquals("\u0089PNG", String(png, 0, 4, Charsets.ISO_8859_1))
    }
}
