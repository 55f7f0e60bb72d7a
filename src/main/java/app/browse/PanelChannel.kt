/*
 * Carries one channel's name, logo, stream URL and category, plus optional request values
 * defaulting to null.
 */
package app.browse

data class PanelChannel(
    val name: String,
    val logoUrl: String,
    val streamUrl: String,
    val category: String,
    val userAgent: String? = null,
    val authorization: String? = null,
    val referrer: String? = null,
    val extraHeaders: Map<String, String>? = null
)
