/*
 * A serializable record of a cast member's name, role and optional image.
 */
package com.garsanix.ataktv.data

import java.io.Serializable

data class Cast(val name: String, val role: String, val image: String = "") : Serializable
