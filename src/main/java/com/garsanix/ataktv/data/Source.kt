/*
 * Holds a URL, a label with a fixed default, and headers that may be null.
 */
package com.garsanix.ataktv.data

import java.io.Serializable

data class Source(
    val url: String,
    val label: String = "İzleme Kaynağı",
    val headers: Map<String, String>? = null
) : Serializable
