/*
 * Immutable channel record where only name and url lack defaults.
 */
package com.garsanix.ataktv.channel

data class Channel(
    val name: String,
    val url: String,
    val category: String = "Genel",
    val logoUrl: String = "",
    val epgId: String = "",
    val streamType: Int = 1
)
