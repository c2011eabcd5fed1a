package com.example.core.security

/**
 * Type of threat detected on the device.
 */
enum class ThreatType {
    /**
     * Each value comes from one check in checkSecurityThreats, in this order.
     */
    PACKET_CAPTURE_APP,
    ACTIVE_VPN_SNIFFER,
    SYSTEM_PROXY
}
