/*
 * Holds a category's display name, its index and detail URLs, and an optional logo.
 */
package com.garsanix.ataktv.data

data class CategoryIndex(
    val name: String,
    val indexUrl: String,
    val detailUrl: String,
    val logoUrl: String = ""
)
