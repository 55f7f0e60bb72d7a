package app.browse

/**
 * Classe wrapper per categorie con logo
 */
data class CategoryWithLogo(
    val name: String,
    val logoUrl: String? = null,
    val originalCategory: Any? = null
)
