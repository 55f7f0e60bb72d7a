/*
 * Immutable record of one featured item with optional links; Serializable, so Java object
 * serialization can store it.
 */
package app.browse

import java.io.Serializable

data class FeaturedContent(
    val id: String,
    val title: String,
    val posterUrl: String?,
    val type: Int,
    val videoUrl: String?, // Si está disponible un video
    val description: String? = null,
    val seriesId: String? = null,
    val detailUrl: String? = null
) : Serializable
