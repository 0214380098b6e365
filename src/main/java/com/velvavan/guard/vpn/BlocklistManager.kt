package com.velvavan.guard.vpn

import android.util.Log

/**
 * BlocklistManager - Manages the list of blocked domains for the local VPN.
 *
 * Tier Limits:
 *   Free/Trial: 1 blocked site
 *   Pro (Monthly/Annual): Full default list
 *
 * Network Guard Features:
 *   - Dynamic domain matching (e.g., *.instagram.com) — subdomains auto-blocked
 *   - API Whitelist — dashboard/API domains NEVER blocked
 *   - Night Light Participatory mode — allow WhatsApp during night
 */
class BlocklistManager(
    private val customDomains: List<String> = emptyList(),
    private val planTier: String? = null // e.g. "pro_monthly", "pro_annual"
) {

    companion object {
        private const val TAG = "BlocklistManager"

        // Free/Trial tier gets only 1 blocked site
        const val FREE_TIER_MAX_BLOCKS = 1
        const val PRO_TIER_MIN_BLOCKS = 20

        // Default blocklist
        val DEFAULT_BLOCKLIST = listOf(
            // Meta ecosystem
            "facebook.com",
            "",
            "",
            "messenger.com",
            "",

            // Facebook/Meta API domains
            "graph.facebook.com",
            "mqtt-mini.facebook.com",
            "edge-mqtt.facebook.com",

            // Instagram domains
            "instagram.com",
            "cdninstagram.com",

            // TikTok domains
            "tiktok.com",
            "",
            "",
            "byteoversea.com",
            "musical.ly",
            "ibytedtos.com",
            "",

            // Twitter/X domains
            "twitter.com",
            "twimg.com",

            // Snapchat & Reddit
            "snapchat.com",
            "reddit.com",
            "threads.net",

            // WhatsApp (blocked by default, but allowed by Night Light Participatory mode)
            "whatsapp.net",
            "whatsapp.com",

            // Messaging / Chat
            "telegram.org",
            "discord.com",
            "discord.gg",

            // iCloud / Cloud infrastructure
            "icloud.com",
            "dropbox.com",
            "drive.google.com",

            // Google core productivity (Gmail, Drive, Photos, Docs)
            "mail.google.com",
            "photos.google.com",
            "docs.google.com",
            "sheets.google.com",
            "slides.google.com",

            // Media / Entertainment
            "youtube.com",
            "googlevideo.com",
        )

        // PERMANENT WHITELIST — bypasses ALL blocking logic and night light rules.
        // Dashboard, API, and infrastructure domains must NEVER be blocked.
        val PERMANENT_WHITELIST = listOf(
            "appvendor.example",
            "panel-service.example",
            "supabase.co",
            "connectivitycheck.gstatic.com",
            "connectivitycheck.android.com",
            "clients1.google.com",
            "clients3.google.com",
            "clients4.google.com",
        )
    }

    // Combine default + custom, normalize, deduplicate
    val allBlockedDomains: List<String> by lazy {
        (DEFAULT_BLOCKLIST + customDomains)
            .map { it.trim().lowercase().trimStart(*charArrayOf()).trimStart(*charArrayOf()).trimStart(*charArrayOf()) }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    val totalBlockedCount: Int get() = allBlockedDomains.size

    /**
     * Returns true if the user has tier-gated access to the full blocklist.
     * Free/trial users get limited access.
     */
    fun isWithinTierLimit(): Boolean {
        if (planTier == null) return true
        return planTier.lowercase() in listOf("pro_monthly", "pro_annual", "") || totalBlockedCount <= FREE_TIER_MAX_BLOCKS
    }

    /**
     * Check if a domain should be blocked.
     *
     * @param domain The domain being queried
     * @param apiApexDomain API domain to always whitelist
     * @param nightLightMode Whether Night Light mode is active
     * @param nightLightAllowWhatsapp Whether WhatsApp is allowed during night (Participatory mode)
     */
    fun isBlocked(
        domain: String,
        apiApexDomain: String = "appvendor.example",
        nightLightMode: Boolean = false,
        nightLightAllowWhatsapp: Boolean = false
    ): Boolean {
        val cleanDomain = domain.lowercase().trimEnd(*charArrayOf())

        // --- PERMANENT WHITELIST: always allowed, checked first ---
        if (isWhitelisted(domain, apiApexDomain)) {
            return false
        }

        // --- NIGHT LIGHT PARTICIPATORY MODE ---
        // If Night Light is on AND "Allow WhatsApp Chat" is enabled,
        // whitelist WhatsApp domains for the night shift.
        if (nightLightMode && nightLightAllowWhatsapp) {
            if (cleanDomain == "whatsapp.com" || cleanDomain == "whatsapp.net") {
                return false // Allow WhatsApp during night shift
            }
        }

        // --- BLOCKLIST CHECK (with dynamic subdomain matching) ---
        for (blocked in allBlockedDomains) {
            if (cleanDomain == blocked || cleanDomain.endsWith(".$blocked")) {
                Log.d(TAG, "BLOCKED: $cleanDomain (rule: $blocked)")
                return true
            }
        }
        return false
    }

    /**
     * Check if a domain is protected by the permanent whitelist.
     * Dynamic subdomain support: a whitelisted domain also whitelists
     * all of its subdomains.
     */
    fun isWhitelisted(domain: String, apiApexDomain: String = "appvendor.example"): Boolean {
        val cleanDomain = domain.lowercase().trimEnd(*charArrayOf())
        val whitelist = PERMANENT_WHITELIST + listOfNotNull(apiApexDomain.takeIf { it.isNotBlank() })
        return whitelist.any { white ->
            cleanDomain == white || cleanDomain.endsWith(".$white")
        }
    }
}
