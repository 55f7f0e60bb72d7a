/*
 * Both public methods follow the same chain: search finds an id, get fetches the details with
 * credits, and toChannel maps the JSON onto a Channel whose url is empty. get blocks on OkHttp's
 * execute through the shared client, so callers have to run it off the Android main thread.
 */
package com.garsanix.ataktv.utils

import android.content.Context
import android.util.Log
import app.channels.Channel
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Details of a movie or series from the movie-database service: a search by name, then the
 * details with credits. Any failure or an empty search gives null.
 */
class TmdbApiService(private val context: Context) {

    private val apiKey = "YOUR_TMDB_API_KEY"
    private val baseUrl = "https://api.themoviedb.org/3/"
    private val imageUrl = "https://image.tmdb.org/t/p/w500"

    fun fetchMovieDetails(name: String, mediaType: Int): Channel? {
        // mediaType becomes the Channel's streamType unchanged. Series always pass 3.
        val id = search("movie", name) ?: return null
        val json = get("movie/$id", emptyMap()) ?: return null
        return toChannel(json, name, json.optString("release_date"), json.optInt("runtime"), mediaType)
    }

    fun fetchTvSeriesDetails(name: String, tmdbId: String?): Channel? {
        // A non-blank tmdbId skips the search. A null or blank one falls back to searching by
        // name.
        val id = tmdbId?.takeIf { it.isNotBlank() } ?: search("tv", name) ?: return null
        val json = get("tv/$id", emptyMap()) ?: return null
        // The series runtime is the first entry of episode_run_time. It is 0 when the array is
        // missing or empty.
        return toChannel(json, name, json.optString("first_air_date"), json.optJSONArray("episode_run_time")?.optInt(0) ?: 0, 3)
    }

    private fun search(type: String, name: String): String? {
        val results = get("search/$type", mapOf("query" to name))?.optJSONArray("results")
        if (results == null || results.length() == 0) return null
        // Only the top result is used. Its numeric id is read as text; for example, 42 becomes
        // "42".
        return results.getJSONObject(0).optString("id").ifEmpty { null }
    }

    private fun get(path: String, params: Map<String, String>): JSONObject? {
        val url = (baseUrl + path).toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("language", "tr-TR")
        params.forEach { (k, v) -> url.addQueryParameter(k, v) }
        // Detail requests ask for credits in the same response, but searches don't.
        if (!path.startsWith("search/")) url.addQueryParameter("append_to_response", "credits")
        // use closes the response on every path, including the early returns.
        NetworkClient.safeClient.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("TmdbApiService", "HTTP ${response.code}: $path")
                return null
            }
            return JSONObject(response.body?.string() ?: return null)
        }
    }

    private fun toChannel(json: JSONObject, name: String, date: String, runtime: Int, mediaType: Int): Channel {
        val credits = json.optJSONObject("credits")
        val crew = credits?.optJSONArray("crew")
        val cast = credits?.optJSONArray("cast")
        val genres = json.optJSONArray("genres")
        val poster = json.optString("poster_path")
        return Channel(
            name = json.optString("title").ifEmpty { json.optString("name") }.ifEmpty { name },
            url = "",
            streamType = mediaType,
            year = date.take(4).toIntOrNull(),
            posterUrl = if (poster.isNotEmpty() && poster != "null") imageUrl + poster else null,
            description = json.optString("overview").ifEmpty { null },
            imdbRating = json.optDouble("vote_average").takeIf { !it.isNaN() },
            imdbId = json.optString("imdb_id").ifEmpty { null },
            duration = if (runtime > 0) "$runtime dk" else null,
            director = crew?.let { c -> (0 until c.length()).map { c.getJSONObject(it) }
                .filter { it.optString("job") == "Director" }.joinToString(", ") { it.optString("name") } }?.ifEmpty { null },
            cast = cast?.let { c -> (0 until minOf(c.length(), 5)).joinToString(", ") { c.getJSONObject(it).optString("name") } }?.ifEmpty { null },
            genre = genres?.let { g -> (0 until g.length()).joinToString(", ") { g.getJSONObject(it).optString("name") } }?.ifEmpty { null }
        )
    }
}
