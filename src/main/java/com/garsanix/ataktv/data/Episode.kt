/*
 * Holds a named episode with its sources and exposes the first source's headers and URL, or null
 * and an empty string when there are no sources.
 */
package com.garsanix.ataktv.data

import java.io.Serializable

data class Episode(
    val name: String,
    val sources: List<Source>
) : Serializable {
    
    // Helper to get the first source
    val firstHeaders: Map<String, String>?
        get() = if (sources.isNotEmpty()) sources[0].headers else null

    val firstUrl: String
        get() = if (sources.isNotEmpty()) sources[0].url else ""
}
