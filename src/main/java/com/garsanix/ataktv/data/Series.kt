/*
 * Holds one series' details, artwork, cast and episodes; every field except id and name defaults
 * to empty or zero.
 */
package com.garsanix.ataktv.data

import java.io.Serializable

/**
 * Java serialization of this class also needs Cast and Episode to be serializable.
 */
data class Series(
    val id: String,
    val name: String,
    val overview: String = "",
    val poster: String = "",
    val logo: String = "",
    val backdrop: String = "",
    val year: String = "",
    val tmdb_score: Double = 0.0,
    val genres: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val cast: List<Cast> = emptyList(),
    val episodes: List<Episode> = emptyList()
) : Serializable
