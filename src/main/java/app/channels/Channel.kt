/*
 * Serializable value for one stream where only name and url are required; the other fields default
 * to empty strings, streamType 1, or null.
 */
package app.channels

import java.io.Serializable

data class Channel(
    val name: String,
    val url: String,
    val category: String = "",
    val logoUrl: String = "",
    val epgId: String = "",
    val streamType: Int = 1,
    val year: Int? = null,
    val posterUrl: String? = null,
    val description: String? = null,
    val imdbRating: Double? = null,
    val imdbId: String? = null,
    val duration: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val genre: String? = null
) : Serializable
