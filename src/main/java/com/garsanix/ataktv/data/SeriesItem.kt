/*
 * Holds only a series' id, name and poster; unlike Series, it is not Serializable.
 */
package com.garsanix.ataktv.data

data class SeriesItem(
    val id: String,
    val name: String,
    val poster: String
)
