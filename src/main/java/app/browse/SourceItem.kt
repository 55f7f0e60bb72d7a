/*
 * Plain value holder for a source's id, name, logo URL and type.
 */
package app.browse

data class SourceItem(
    val id: String,
    val name: String,
    val logoUrl: String,
    val type: String
)
