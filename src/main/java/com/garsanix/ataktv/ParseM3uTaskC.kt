/*
 * Suspending entry point that forwards the playlist text as-is to the owner's parseM3u.
 */
package com.garsanix.ataktv

suspend fun parseM3uTaskC(owner: PanelActivity, playlist: String) {
    owner.parseM3u(playlist)
}
