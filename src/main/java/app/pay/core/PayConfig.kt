package app.pay.core

/**
 * What a host hands to PaySdk.init. baseUrl is the pay server's address, such as
 * "https://pay.example.com"; the SDK appends the /api/v1/ paths to it.
 */
data class PayConfig(
    val debug: Boolean = false,
    val reportEnabled: Boolean = true,
    val pushConfig: PushConfig? = null,
    val uiBridge: UiBridge? = null,
    val baseUrl: String
)
