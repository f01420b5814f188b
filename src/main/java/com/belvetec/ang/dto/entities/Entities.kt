package com.belvetec.ang.dto.entities

data class SubscriptionItem(val remarks: String = "", val url: String = "", val addSubProxy: Boolean = false, val customUserAgent: String? = null, val subCustomHeaders: String = "")

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/** One server read from a share link `protocol://userInfo@server:serverPort?query#remarks`. */
data class ProfileItem(val remarks: String, val subscriptionId: String, val protocol: String, val server: String, val serverPort: Int, val userInfo: String, val params: Map<String, String> = emptyMap())
