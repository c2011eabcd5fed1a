package com.example.core.security

/**
 * Represents a detected threat on the device (e.g., packet sniffer app, VPN tunnel, or system proxy).
 */
data class SecurityThreat(
    val title: String,
    val description: String,
    val threatType: ThreatType
)
