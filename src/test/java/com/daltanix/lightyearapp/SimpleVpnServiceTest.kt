/*
 * Drives SimpleVpnService end to end through ReactHost: the module's connect is called, then
 * android() delivers the consent result and starts the queued service intents. Each test checks
 * the shared SimpleVpnService.connectionStatus or the service's state afterwards. Tests that call
 * setPrepareResult(null) skip the consent step; the others must answer it.
 */
package com.daltanix.lightyearapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowVpnServiceBuilder::class])
class SimpleVpnServiceTest {
    /**
     * The core's check only needs this to parse as a JSON object.
     */
    private val config = """{"outbounds": [{"protocol": "freedom"}]}"""

    private fun ReactHost.connect(configString: String = config, vpnByApps: String = "") {
        // Arguments in order: config, domain name, DNS server, app list and mode, as the intent
        // check in the first test confirms.
        call("connect", configString, "example.com", "192.0.2.1", vpnByApps, "allow")
    }

    // Starting

    @Test
    fun connectWithConsentStartsTheServiceAndConnects() {
        // prepare returning null means consent is already given, so connect starts the service
        // directly.
        ShadowVpnService.setPrepareResult(null)
        val host = ReactHost()
        host.connect()
        // Peeking leaves the intent queued, so android() still starts it.
        val intent = shadowOf(host.application).peekNextStartedService()
        assertEquals(
            listOf(config, "example.com", "192.0.2.1", "", "allow"),
            listOf("configString", "domainName", "dnsServer", "vpnByApps", "vpnByAppsMode").map { intent.getStringExtra(it) }
        )
        host.android()
        assertEquals("getConnectionStatus -> connected", host.call("getConnectionStatus"))
    }

    @Test
    fun connectThatNeedsConsentStartsTheServiceOnlyOnceGiven() {
        val host = ReactHost()
        host.connect()
        // With consent refused, no service is built.
        host.android(consent = false)
        assertNull(host.service)
        host.connect()
        // The second connect asks for consent again, so no service is queued until android()
        // grants it.
        assertNull(shadowOf(host.application).peekNextStartedService())
        host.android()
        assertEquals("connected", SimpleVpnService.connectionStatus)
    }

    @Test
    fun aConfigThatTheCoreRefusesLeavesNotConnected() {
        ShadowVpnService.setPrepareResult(null)
        val host = ReactHost()
        // The core fails parsing this text as JSON, so no tunnel is built.
        host.connect(configString = "not a config")
        host.android()
        assertEquals("not_connected", SimpleVpnService.connectionStatus)
    }

    @Test
    fun vpnByAppsConnectsOnlyWithInstalledApps() {
        ShadowVpnService.setPrepareResult(null)
        val host = ReactHost()
        // The app is not installed yet, so the builder's package lookup throws in startService and
        // the status stays unchanged.
        host.connect(vpnByApps = "org.example.browser")
        host.android()
        assertEquals("not_connected", SimpleVpnService.connectionStatus)
        host.install("org.example.browser", "Browser", true)
        host.connect(vpnByApps = "org.example.browser")
        host.android()
        assertEquals("connected", SimpleVpnService.connectionStatus)
    }

    // Stopping

    @Test
    fun disconnectStopsTheCoreAndTheService() {
        ShadowVpnService.setPrepareResult(null)
        val host = ReactHost()
        host.connect()
        host.android()
        // android() idles the main looper, which delivers the stop broadcast to the service.
        host.call("disconnect")
        host.android()
        assertFalse(V2RayServiceManager.getV2rayPoint().isRunning)
        assertEquals("not_connected", SimpleVpnService.connectionStatus)
        // isStoppedBySelf records the stopSelf call made in stopService.
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    }
}
