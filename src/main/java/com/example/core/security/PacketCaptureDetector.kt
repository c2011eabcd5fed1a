/*
 * Looks for signs that device traffic could be intercepted: an installed app from a fixed package
 * list, a VPN transport or tunnel-like network interface, and a JVM-level HTTP proxy.
 * checkSecurityThreats runs these three checks in that order and adds one SecurityThreat for each
 * check that fires, so it returns zero to three entries. isPacketCaptureActive only reports
 * whether that list is non-empty. The object holds no state apart from the package list, so each
 * call queries the system again, and each check treats an exception as nothing found.
 */
package com.example.core.security

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.NetworkInterface

object PacketCaptureDetector {
    /**
     * Checked in list order, and only the first package that resolves is reported, so later
     * installed entries never appear in the threat message.
     */
    private val KNOWN_SNIFFER_PACKAGES = listOf(
        "com.guoshi.httpcanary",
        "com.guoshi.httpcanary.premium",
        "app.greyshirts.sslcapture",
        "com.emanuelef.remote_capture",
        "com.emanuelef.remote_capture.debug",
        "com.minhui.networkcapture",
        "com.minhui.wifianalyzer",
        "com.charles.proxy",
        "tech.httptoolkit.android",
        "tech.httptoolkit.android.v1",
        "com.telerik.fiddler",
        "lv.n3o.shark",
        "org.csploit.android",
        "com.zimperium.zanti"
    )

    /**
     * Detects which specific security threat is active on the device.
     */
    fun checkSecurityThreats(context: Context): List<SecurityThreat> {
        val threats = mutableListOf<SecurityThreat>()

        // 1. Installed sniffer applications (suspicious packages)
        val suspiciousPackageName = findInstalledSnifferApp(context)
        if (suspiciousPackageName != null) {
            threats.add(
                SecurityThreat(
                    title = "Packet Capture App Detected",
                    description = "Detected sniffing tool: $suspiciousPackageName. Please uninstall or disable it to watch live streams.",
                    threatType = ThreatType.PACKET_CAPTURE_APP
                )
            )
        }

        // 2. Active VPN / Sniffer Tunnel
        if (isVpnOrSnifferTunnelActive(context)) {
            threats.add(
                SecurityThreat(
                    title = "Active VPN / Network Interception",
                    description = "A VPN or network tunnel interface is active. Packet inspection tools use local VPNs to sniff stream packets.",
                    threatType = ThreatType.ACTIVE_VPN_SNIFFER
                )
            )
        }

        // 3. System proxy configured
        val proxy = getActiveSystemProxy()
        if (proxy != null) {
            threats.add(
                SecurityThreat(
                    title = "Active MITM Proxy Detected",
                    description = "System network traffic is routing through proxy ($proxy). Please disable proxy settings.",
                    threatType = ThreatType.SYSTEM_PROXY
                )
            )
        }

        return threats
    }

    /**
     * Returns true if any security threat is detected on the device.
     */
    fun isPacketCaptureActive(context: Context): Boolean {
        // Runs all three checks even though only emptiness matters, so it costs as much as a full
        // checkSecurityThreats call.
        return checkSecurityThreats(context).isNotEmpty()
    }

    private fun findInstalledSnifferApp(context: Context): String? {
        val pm = context.packageManager
        for (pkg in KNOWN_SNIFFER_PACKAGES) {
            try {
                // The ApplicationInfoFlags overload exists from Android 13 (TIRAMISU), and older
                // versions take plain int flags.
                val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getApplicationInfo(pkg, 0)
                }
                // Returns the visible app label, or the package name when the label is blank; a
                // package that is not found throws and the loop moves on.
                return pm.getApplicationLabel(appInfo).toString().ifBlank { pkg }
            } catch (e: Exception) {
                // Ignore, package is not installed or not readable
            }
        }
        return null
    }

    /**
     * Checks network transports and interfaces to detect active VPN tunnels.
     */
    fun isVpnOrSnifferTunnelActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm != null) {
                // The default network is checked first and then every network, so a VPN that is
                // not the default still counts.
                val activeNetwork = cm.activeNetwork
                if (activeNetwork != null) {
                    val caps = cm.getNetworkCapabilities(activeNetwork)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true
                    }
                }
                
                // Also check non-default networks for a VPN transport
                val allNetworks = cm.allNetworks
                for (network in allNetworks) {
                    val caps = cm.getNetworkCapabilities(network)
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        return true
                    }
                }
            }

            // Fallback interface query checks
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                for (intf in interfaces) {
                    if (intf.isUp) {
                        val iName = intf.name.lowercase()
                        if (iName.startsWith("tun") ||
                            iName.startsWith("ppp") ||
                            iName.contains("tap")) {
                            return true
                        }
                    }
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks system HTTP properties for configured proxies.
     */
    fun getActiveSystemProxy(): String? {
        return try {
            // Only JVM system properties are read, and the HTTP host is used before the HTTPS host
            // when both are set.
            var host = System.getProperty("http.proxyHost")
            if (host == null) host = System.getProperty("https.proxyHost")
            // Blank hosts and the literal text null are both treated as no proxy.
            if (host != null && host.isNotBlank() && host != "null") {
                // The port may come from the other scheme than the host; host h with port 8080
                // gives h:8080, and with no port the trailing colon is trimmed to give h.
                val port = System.getProperty("http.proxyPort") ?: System.getProperty("https.proxyPort") ?: ""
                "$host:$port".trimEnd(':')
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
