/*
 * One programme guide entry with unparsed start and end strings and an optional description.
 */
package com.garsanix.ataktv.data

data class EpgProgram(
    val title: String,
    val start: String,
    val end: String,
    val description: String = ""
)
